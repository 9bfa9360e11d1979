/*
 * Maps the single aggregation kind, summation, to the int code 1 and back; getEnum returns null
 * for a null code or for any code it does not know.
 */
package kd.macc.faf.enums;

/**
 * @Description 聚合方式
 */
public enum AggregationTypeEnum {

    /**
     * 求和
     */
    SUM(1);

    AggregationTypeEnum(int code) {this.code = code;}

    int code;

    public int getCode() {
        return this.code;
    }

    public static AggregationTypeEnum getEnum(Integer code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return SUM;
            default:
                return null;
        }
    }

}
