/*
 * Required dimension kinds (organisation, period and account) coded "0" to "2"; getEnum returns
 * null for null and for any other code, for example "3" or " 0".
 */
package kd.macc.faf.enums;

/**
 * 必录维度类型：组织、期间、核算科目
 *
 */
public enum DimensionNecessityEnum {

    /**
     * 组织
     */
    ORG("0"),
    /**
     * 期间
     */
    PERIOD("1"),
    /**
     * 核算科目
     */
    ACCOUNT("2");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DimensionNecessityEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "0":
                return ORG;
            case "1":
                return PERIOD;
            case "2":
                return ACCOUNT;
            default:
                return null;
        }
    }

}
