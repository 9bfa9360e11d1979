// Stand-in for the Kingdee Cosmic platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True for null or a value whose text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String lowerCase(String text) {
        return text == null ? null : text.toLowerCase();
    }

    public static String join(Object[] items, String separator) {
        return items == null ? null : Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(char separator, Collection<?> items) {
        return items == null ? null : items.stream().map(String::valueOf).collect(Collectors.joining(String.valueOf(separator)));
    }

    public static String join(char separator, Object[] items) {
        return items == null ? null : join(separator, Arrays.asList(items));
    }
}
