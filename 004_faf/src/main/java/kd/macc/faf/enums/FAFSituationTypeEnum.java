/*
 * Actual or budget scenario, coded as byte 0 or 1.
 */
package kd.macc.faf.enums;

import kd.bos.util.StringUtils;

public enum FAFSituationTypeEnum implements IByteCodeEnum<FAFSituationTypeEnum> {

    /**
     * 实际
     */
    ACTUAL((byte) 0),
    /**
     * 预算
     */
    BUDGET((byte) 1);

    private final Byte value;

    FAFSituationTypeEnum(Byte value) {
        this.value = value;
    }

    /**
     * Only null yields null; 1 gives BUDGET and every other byte, not just 0, gives ACTUAL, so an
     * unknown code reads as actual.
     */
    public static FAFSituationTypeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return BUDGET;
            default:
                return ACTUAL;
        }
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public FAFSituationTypeEnum parse(Byte code) {
        return getEnum(code);
    }

    /**
     * Empty input returns null; other text is parsed by Byte.valueOf and throws
     * NumberFormatException when it is not a byte.
     */
    public static FAFSituationTypeEnum getEnum(String code) {
        if(StringUtils.isEmpty(code)){
            return null;
        }
        return getEnum(Byte.valueOf(code));
    }

}
