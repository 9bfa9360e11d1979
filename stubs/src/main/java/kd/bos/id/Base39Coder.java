// Stand-in for the Kingdee Cosmic platform: writes a number in base 39 (digits, capital letters, '/', '+', '=').
package kd.bos.id;

public class Base39Coder {

    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ/+=".toCharArray();

    public static String toString(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder text = new StringBuilder();
        long rest = Math.abs(value);
        while (rest > 0) {
            text.append(DIGITS[(int) (rest % DIGITS.length)]);
            rest /= DIGITS.length;
        }
        if (value < 0) {
            text.append('-');
        }
        return text.reverse().toString();
    }
}
