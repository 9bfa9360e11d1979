/*
 * Byte-coded value types 0 to 6, reached from a Byte or a numeric string through getEnum and
 * through parse for IByteCodeEnum. Inside this enum the simple names Double and String, used in an
 * expression, refer to these constants and not to the java.lang classes.
 */
package kd.macc.faf.enums;

public enum DataValueTypeEnum implements IByteCodeEnum<DataValueTypeEnum> {

    /**
     * common
     */
    Date((byte) 0),
    /**
     * common
     */
    BaseProp((byte) 1),
    /**
     * common
     */
    Double((byte) 2),
    /**
     * common
     */
    Int((byte) 3),
    /**
     * common
     */
    Bool((byte) 4),
    /**
     * common
     */
    String((byte) 5),
    /**
     * import
     */
    UploadFile((byte) 6);

    DataValueTypeEnum(byte code) {
        this.code = code;
    }

    private byte code;

    @Override
    public byte getCode() {
        return this.code;
    }

    /**
     * Null, or any byte outside 0 to 6, returns null.
     */
    public static DataValueTypeEnum getEnum(Byte code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case 0:
                return Date;
            case 1:
                return BaseProp;
            case 2:
                return Double;
            case 3:
                return Int;
            case 4:
                return Bool;
            case 5:
                return String;
            case 6:
                return UploadFile;
            default:
                return null;
        }
    }

    /**
     * The string is parsed with Byte.valueOf, so "7" returns null, but "abc", "" or "300" throw
     * NumberFormatException.
     */
    public static DataValueTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        return getEnum(Byte.valueOf(code));
    }

    @Override
    public DataValueTypeEnum parse(Byte code) {
        return getEnum(code);
    }
}
