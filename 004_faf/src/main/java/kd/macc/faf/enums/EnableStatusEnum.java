/*
 * Enabled or disabled flag stored as byte 1 or 0; getEnum, and parse through it, return null for
 * null and for any other byte, such as 2.
 */
package kd.macc.faf.enums;

/**
 * @Description 启用状态
 */
public enum EnableStatusEnum implements IByteCodeEnum<EnableStatusEnum> {
    /**
     * 禁用
     */
    disable((byte) 0),
    /**
     * 启用
     */
    enable((byte) 1);

    private final byte code;

    EnableStatusEnum(byte code) {
        this.code = code;
    }

    @Override
    public EnableStatusEnum parse(Byte code) {
        return getEnum(code);
    }

    @Override
    public byte getCode() {
        return code;
    }

    public static EnableStatusEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return disable;
            case 1:
                return enable;
            default:
                return null;
        }
    }
}
