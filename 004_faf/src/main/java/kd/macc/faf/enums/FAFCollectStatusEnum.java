/*
 * Maps a byte flag to a summary (1) or detail (0) status, with lookups from a Byte or a decimal
 * String that return null for null input.
 */
package kd.macc.faf.enums;

/**
 * @Description 汇总明细状态
 */
public enum FAFCollectStatusEnum implements IByteCodeEnum<FAFCollectStatusEnum> {
    /**
     * 汇总
     */
    COLLECT((byte) 1),
    /**
     * 明细
     */
    DETAIL((byte) 0);

    private final Byte value;

    FAFCollectStatusEnum(Byte value) {
        this.value = value;
    }

    /**
     * Any non-null code other than 1 falls to DETAIL, so 5 or -1 gives DETAIL rather than null.
     */
    public static FAFCollectStatusEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return COLLECT;
            default:
                return DETAIL;
        }
    }

    public long getLongCode() {
        return (long) getCode();
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public FAFCollectStatusEnum parse(Byte code) {
        return getEnum(code);
    }


    public static FAFCollectStatusEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        // Byte.valueOf throws NumberFormatException for non-numeric text or values outside
        // -128..127, such as "300"; "1" gives COLLECT.
        return getEnum(Byte.valueOf(code));
    }
}
