// Stand-in for the Kingdee Cosmic platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean contains(Object[] array, Object item) {
        if (array != null) {
            for (Object element : array) {
                if (Objects.equals(element, item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
