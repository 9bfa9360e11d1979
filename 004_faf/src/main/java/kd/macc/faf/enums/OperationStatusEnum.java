/*
 * Converts between the byte codes 0 and 1 and the unused and in-use states. Lookups go through a
 * Byte, a String, or the parse method required by IByteCodeEnum. Null input and unmatched byte
 * values yield null rather than an exception.
 */
package kd.macc.faf.enums;

public enum OperationStatusEnum implements IByteCodeEnum<OperationStatusEnum> {
    /**
     * 未使用
     */
    UNUSED((byte)0),

    /**
     * 使用中
     */
    USED((byte)1);

    private byte code = 0;

    private OperationStatusEnum(byte code) {
        this.code = code;
    }

    /**
     * Widens the byte code to long, so USED gives 1L.
     */
    public long getLongCode(){
        return getCode() ;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public OperationStatusEnum parse(Byte code) {
        return getEnum(code);
    }

    public static OperationStatusEnum getEnum(Byte code){
        if(code == null){
            return null;
        }
        switch(code){
            case 0:{
                return UNUSED;
            }
            case 1:{
                return USED;
            }
        }
        return null;
    }

    public static OperationStatusEnum getEnum(String code){
        if(code == null){
            return null;
        }
        // Byte.valueOf parses decimal, so "1" gives USED. A non-numeric or out-of-byte-range
        // string throws NumberFormatException instead of returning null.
        return getEnum(Byte.valueOf(code));
    }
}
