/*
 * Maps the stored codes "0" to "4" to the aggregation applied to an index: sum, count, average,
 * maximum or minimum.
 */
package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFIndexAggregateEnum implements FAFCodeEnum {

    SUM("0"),//求和
    COUNT("1"),//计数
    AVERAGE("2"),//求平均值
    MAX("3"),//最大值
    MIN("4"),//最小值
    ;

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }


    @Override
    public String getCode() {
        return code;
    }


    /**
     * Returns null instead of throwing for an unknown code, so callers must check the result.
     */
    public static FAFIndexAggregateEnum getEnum(String code) {
        for (FAFIndexAggregateEnum value : FAFIndexAggregateEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
