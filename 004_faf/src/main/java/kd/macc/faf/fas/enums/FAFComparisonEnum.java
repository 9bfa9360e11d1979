/*
 * Lists the comparison modes an index value can be shown with: plain value, year-over-year rate or
 * amount, and period-over-period rate or amount. Each mode is tied to a code and a field-name
 * marker. getEnum maps a code to its constant, getCaption maps a marker to a localized caption,
 * and getMetaEnum groups the modes into the YOY, QOQ or NONE period logic of
 * FAFComparisonMetaEnum.
 */
package kd.macc.faf.fas.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFComparisonEnum implements FAFCodeEnum {

    C_00("00", "_c00_"),//无比较
    C_01("01", "_c01_"),//同比增长率
    C_02("02", "_c02_"),//同比增长额
    C_03("03", "_c03_"),//环比增长率
    C_04("04", "_c04_"),//环比增长额
    ;

    private final String code;
    private final String fieldName;

    FAFComparisonEnum(String code, String fieldName) {
        this.code = code;
        this.fieldName = fieldName;
    }


    @Override
    public String getCode() {
        return code;
    }

    /**
     * Linear scan over the five constants; an unknown or null code throws KDBizException instead
     * of returning null.
     */
    public static FAFComparisonEnum getEnum(String code) {
        for (FAFComparisonEnum value : FAFComparisonEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("非法参数:不存在的值类型", "FAFComparisonEnum_0", "macc-faf-common"));
    }

    /**
     * Maps a code such as "03" to its marker "_c03_", passing on getEnum's exception for unknown
     * codes.
     */
    public static String getFieldName(String code) {
        FAFComparisonEnum anEnum = getEnum(code);
        return anEnum.getFiledName();
    }

    /**
     * The plain-value marker "_c00_" returns the given index name instead of a generic caption.
     * Every other known marker returns its localized growth description, and an unknown marker
     * returns null.
     */
    public static String getCaption(String indexName, String fieldName) {
        if (C_00.getFiledName().equals(fieldName)) {
            return indexName;
        } else {
            for (FAFComparisonEnum value : FAFComparisonEnum.values()) {
                if (value.getFiledName().equals(fieldName)) {
                    return value.getDescription();
                }
            }
        }
        return null;
    }

    public FAFComparisonMetaEnum getMetaEnum() {
        switch (this) {
            case C_01:
            case C_02:
                return FAFComparisonMetaEnum.YOY;
            case C_03:
            case C_04:
                return FAFComparisonMetaEnum.QOQ;
            default:
                return FAFComparisonMetaEnum.NONE;
        }
    }

    public String getFiledName() {
        return fieldName;
    }

    /**
     * False only for C_00, using the inherited eq check.
     */
    public boolean needComparison() {
        return !C_00.eq(this);
    }

    public String getDescription() {
        switch (this) {
            case C_01:
                return ResManager.loadKDString("同比增长率", "FAFComparisonEnum_1", "macc-faf-common");
            case C_02:
                return ResManager.loadKDString("同比增长额", "FAFComparisonEnum_2", "macc-faf-common");
            case C_03:
                return ResManager.loadKDString("环比增长率", "FAFComparisonEnum_3", "macc-faf-common");
            case C_04:
                return ResManager.loadKDString("环比增长额", "FAFComparisonEnum_4", "macc-faf-common");
            default:
                return ResManager.loadKDString("原值", "FAFComparisonEnum_5", "macc-faf-common");
        }
    }
}
