/*
 * Lifecycle states stored as bytes with gaps: DELETED is -1, the others run 0 to 5, and FAILURE is
 * 9. getEnum resolves a Byte or a numeric string, and parse exposes it through IByteCodeEnum.
 */
package kd.macc.faf.enums;

public enum FAFStatusEnum implements IByteCodeEnum<FAFStatusEnum> {
    NEW((byte) 0),
    PROCESSING((byte) 1),
    SUCCESS((byte) 2),
    ENABLE((byte) 3),
    DISABLE((byte) 4),
    FAILURE((byte) 9),
    DELETED((byte) -1),
    /**
     * 终止
     */
    TERMINATE((byte)5);

    private Byte value = null;

    FAFStatusEnum(Byte value) {
        this.value = value;
    }

    /**
     * Each code is listed explicitly, so a byte in a gap, such as 6, 7 or 8, returns null, and a
     * new constant needs its own case here.
     */
    public static FAFStatusEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case -1:
                return DELETED;
            case 0:
                return NEW;
            case 1:
                return PROCESSING;
            case 2:
                return SUCCESS;
            case 3:
                return ENABLE;
            case 4:
                return DISABLE;
            case 5:
                return TERMINATE;
            case 9:
                return FAILURE;
            default:
                return null;
        }
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public FAFStatusEnum parse(Byte code) {
        return getEnum(code);
    }

    /**
     * Signed text is accepted, so "-1" parses to DELETED, while non-numeric text throws
     * NumberFormatException.
     */
    public static FAFStatusEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        return getEnum(Byte.valueOf(code));
    }
}
