/*
 * Plain or calculated measure kinds coded 1 and 2, resolved from an Integer or a string by
 * getEnum.
 */
package kd.macc.faf.enums;

/**
 * @Description 度量值类型
 */
public enum MeasureTypeEnum {
    /**
     * 普通度量值
     */
    ORDINARY(1),
    /**
     * 计算度量值
     */
    CALCULATION(2);

    MeasureTypeEnum(int code) {
        this.code = code;
    }

    int code;

    public int getCode() {
        return this.code;
    }

    public static MeasureTypeEnum getEnum(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return ORDINARY;
            case 2:
                return CALCULATION;
            default:
                return null;
        }
    }

    /**
     * Null gives null, and "3" gives null through the Integer lookup, but non-numeric text such as
     * "a" throws NumberFormatException from Integer.valueOf.
     */
    public static MeasureTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        return getEnum(Integer.valueOf(code));
    }


}
