// Stand-in for the Kingdee Cosmic platform: the platform's date formats.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
