/*
 * Sync log states using the same byte codes as FAFStatusEnum for new, processing, success and
 * failure (0, 1, 2, 9); getEnum resolves a Byte or a numeric string.
 */
package kd.macc.faf.enums;

public enum FAFSyncLogStatusEnum implements IByteCodeEnum<FAFSyncLogStatusEnum> {
    NEW((byte) 0),
    PROCESSING((byte) 1),
    SUCCESS((byte) 2),
    FAILURE((byte) 9);


    private Byte value = null;

    FAFSyncLogStatusEnum(Byte value) {
        this.value = value;
    }

    /**
     * Null, or any other byte such as 3, gives null.
     */
    public static FAFSyncLogStatusEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return NEW;
            case 1:
                return PROCESSING;
            case 2:
                return SUCCESS;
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
    public FAFSyncLogStatusEnum parse(Byte code) {
        return getEnum(code);
    }

    /**
     * Non-numeric text such as "ok" throws NumberFormatException from Byte.valueOf rather than
     * returning null.
     */
    public static FAFSyncLogStatusEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        return getEnum(Byte.valueOf(code));
    }
}
