/*
 * Dimension field kinds with string codes "0" to "6", compared through FAFCodeEnum with either a
 * code string or another constant. getEnum resolves a code, and eqScene adds the period-scene rule
 * on top of plain comparison. eqScene works on either a value or a dimension data object read by
 * its "dimensiontype" property.
 */
package kd.macc.faf.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 *
 * 适用于描述业务数据，挑选字段的类型
 * 维度类型
 * 0  未定义
 * 1 基础资料
 * 2 辅助资料
 * 3 其他
 * 4 期间
 * 5 日期
 * 6 枚举
 */
public enum FAFDimensionTypeEnum implements FAFCodeEnum{

    /**
     * 数据库字段：基础资料
     */
    DATABASE("1"),
    /**
     * 辅助资料
     */
    ASSISTANTDATA("2"),
    /**
     * 其他:文本类型
     */
    OTHER("3"),

    /**
     * 期间
     */
    PERIOD("4"),
    /**
     * 日期
     */
    DATE("5"),
    /**
     * 枚举类型
     */
    DENUMS("6"),


    UNDEFINED("0");

    public static final String fieldname = "dimensiontype";

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    /**
     * Exact equality only; null or an unlisted code such as "7" throws a KDBizException.
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : FAFDimensionTypeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("维度类型未定义。");
    }

    /**
     *
     * 期间场景下，基础资料和期间视为相同；其它时候默认为字段值的比较
     *
     * @param code code字符串或枚举
     * @return 是否相等
     */
    public boolean eqScene(Object code) {

        // 期间场景下，基础资料和期间视为相同
        if (DATABASE.eq(this) || PERIOD.eq(this)) {
            // Example: PERIOD.eqScene("1") passes the check above because PERIOD.eq(PERIOD) is
            // true, then DATABASE.eq("1") compares codes and returns true.
            return DATABASE.eq(code) || PERIOD.eq(code);
        }

        // 默认为字段值的比较
        return FAFCodeEnum.super.eq(code);
    }

    /**
     * The dimension must not be null; its dimensiontype string feeds the same rule, so a dimension
     * holding "1" matches PERIOD.
     */
    public boolean eqScene(DynamicObject dimension){
        String dimensionType = dimension.getString(FAFDimensionTypeEnum.fieldname);
        return eqScene(dimensionType);
    }

}
