/*
 * Names the period-comparison families (none, year-over-year, period-over-period) and gives each a
 * code, a field prefix and a caption suffix. getEnum resolves a code and throws KDBizException for
 * any unknown value, including null.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFComparisonMetaEnum implements FAFCodeEnum {

    NONE("00"),//无周期类型比较
    YOY("yoy"),//同比
    QOQ("qoq");//环比

    private final String code;

    FAFComparisonMetaEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * NONE falls back to "_index_", so values without a comparison get their own prefix, distinct
     * from the two comparison prefixes.
     */
    public String getPrefix() {
        switch (this) {
            case YOY:
                return "_yoy_";
            case QOQ:
                return "_qoq_";
            default:
                return "_index_";
        }
    }

    public static FAFComparisonMetaEnum getEnum(String code) {
        for (FAFComparisonMetaEnum value : FAFComparisonMetaEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("非法参数:不存在的业务类型", "FAFComparisonMetaEnum_0", "macc-faf-common"));
    }


    /**
     * NONE yields an empty string, so a caller can append the result to a caption without checking
     * the type first.
     */
    public String getDescription() {
        switch (this) {
            case YOY:
                return ResManager.loadKDString("(同比往期)", "FAFComparisonMetaEnum_1", "macc-faf-common");
            case QOQ:
                return ResManager.loadKDString("(环比往期)", "FAFComparisonMetaEnum_2", "macc-faf-common");
            default:
                return "";
        }
    }

}
