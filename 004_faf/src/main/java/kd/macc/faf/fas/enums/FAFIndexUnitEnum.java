/*
 * Classifies an index's unit as money "1", quantity "2" or plain number "0".
 */
package kd.macc.faf.fas.enums;

import kd.macc.faf.enums.FAFCodeEnum;

public enum FAFIndexUnitEnum implements FAFCodeEnum {

    UNIT_MONEY("1"),//金额类型
    UNIT_QUANTITY("2"),//数量类型
    UNIT_NUMERICAL("0"),//数值类型
    ;

    private final String code;

    FAFIndexUnitEnum(String code) {
        this.code = code;
    }


    @Override
    public String getCode() {
        return code;
    }


    /**
     * Matches by code, not by declaration order, so UNIT_NUMERICAL having ordinal 2 does not
     * affect the lookup; unknown codes return null.
     */
    public static FAFIndexUnitEnum getEnum(String code) {
        for (FAFIndexUnitEnum value : FAFIndexUnitEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
