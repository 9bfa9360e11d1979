/*
 * Contract for byte-coded enums: the code, its string and int views, and parse from a Byte.
 */
package kd.macc.faf.enums;

public interface IByteCodeEnum<E> {
    byte getCode();

    default String getCodeString() {
        return Byte.toString(this.getCode());
    }

    /**
     * Widens with sign, so a code of -1 gives -1.
     */
    default int getIntCode() {
        return this.getCode();
    }

    E parse(Byte code);
}
