/*
 * Maps select-type codes "1" to "4" to condition, constant, measure field and dimension measure
 * field. getEnum returns null for null or any other code, unlike the throwing lookups in the other
 * enums here.
 */
package kd.macc.faf.enums;

public enum  SelectTypeEnum{
    /**
     * 条件
     */
    CONDITION("1"),
    /**
     * 常量
     */
    CONSTANT("2"),
    /**
     * 度量字段
     */
    MEASUREFIELD("3"),
    /**
     * 维度度量字段
     */
    DIMMEASUREFIELD("4");
    private String code;

    SelectTypeEnum(String code) {
        this.code = code;
    }
    public String getCode() {
        return this.code;
    }

    public static SelectTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        // The null check above is required because switching on a null String throws
        // NullPointerException.
        switch (code) {
            case "1": {
                return CONDITION;
            }
            case "2": {
                return CONSTANT;
            }
            case "3": {
                return MEASUREFIELD;
            }
            case "4": {
                return DIMMEASUREFIELD;
            }
        }
        return null;
    }
}
