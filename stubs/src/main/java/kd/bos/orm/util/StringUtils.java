// Stand-in for the Kingdee Cosmic platform: string helpers of the ORM.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
