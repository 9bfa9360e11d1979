/*
 * Modes for building OLAP selections, coded as bytes 0 to 3; getEnum resolves a Byte or a numeric
 * string, and parse exposes the same lookup through IByteCodeEnum.
 */
package kd.macc.faf.enums;

public enum FAFOlapSelectTypeEnum implements IByteCodeEnum<FAFOlapSelectTypeEnum> {
    /**
     * 指标未不同数据行规则切换
     */
    MEASURE_TYPE((byte) 0),

    /**
     * 属性列+指标+值行规则未切换
     */
    TRANS_TYPE((byte) 1),

    /**
     * 行规则固定+属性列+指标
     */
    FIX_ROWKEY_TYPE((byte) 2),

    /**
     * 维度+指标+数据行（行规则切换或者无）
     */
    CHANGE_ROWKEY_TYPE((byte) 3);

    FAFOlapSelectTypeEnum(byte value) {
        this.value = value;
    }

    byte value;

    @Override
    public byte getCode() {
        return value;
    }

    /**
     * Null, or any byte outside 0 to 3, gives null.
     */
    public static FAFOlapSelectTypeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return MEASURE_TYPE;
            case 1:
                return TRANS_TYPE;
            case 2:
                return FIX_ROWKEY_TYPE;
            case 3:
                return CHANGE_ROWKEY_TYPE;
            default:
                return null;
        }

    }

    /**
     * There is no null guard: null, "" or "x" throw NumberFormatException from Byte.valueOf.
     */
    public static FAFOlapSelectTypeEnum getEnum(String code) {
        return getEnum(Byte.valueOf(code));
    }

    @Override
    public FAFOlapSelectTypeEnum parse(Byte code) {
        return getEnum(code);
    }
}
