/*
 * Execution kinds for an execution plan, stored as bytes 0 to 2 and resolved from a Byte or a
 * string by getEnum.
 */
package kd.macc.faf.enums;

import kd.bos.util.StringUtils;

/**
 * 执行方案的执行类型
 *
 */
public enum ExecutionModeEnum implements IByteCodeEnum<ExecutionModeEnum> {
    /**
     * 执行
     */
    execute((byte) 0),
    /**
     * 冲销
     */
    writeOff((byte) 1),
    /**
     * 调整
     */
    adjust((byte) 2),
    ;

    private final Byte value;

    ExecutionModeEnum(Byte value) {
        this.value = value;
    }

    /**
     * Only null yields null; 1 and 2 pick writeOff and adjust, and every other byte, such as 7 or
     * -1, falls back to execute.
     */
    public static ExecutionModeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 1:
                return writeOff;
            case 2:
                return adjust;
            default:
                return execute;
        }
    }

    @Override
    public byte getCode() {
        return value;
    }

    @Override
    public ExecutionModeEnum parse(Byte code) {
        return getEnum(code);
    }

    /**
     * A code that StringUtils.isEmpty reports empty gives null, but non-numeric text such as "x"
     * throws NumberFormatException from Byte.valueOf.
     */
    public static ExecutionModeEnum getEnum(String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        return getEnum(Byte.valueOf(code));
    }
}
