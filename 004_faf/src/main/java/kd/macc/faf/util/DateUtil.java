/*
 * Date helpers layered on IDataDateUtil. They shift a date by days, optionally drop its time,
 * format it as yyyy-MM, and expand a yyyy-MM string into the first and last moments of that month.
 * The methods that take a Date give null for a null date.
 */
package kd.macc.faf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

/**
 * 日期工具：在 IDataDateUtil 之上补充按天推移、按月取范围等取数用的方法
 */
public class DateUtil extends IDataDateUtil {

    /**
     * 年月格式，按月拆分取数时作为分组键
     */
    private static final String YEAR_MONTH = "yyyy-MM";

    /**
     * 向后推移若干天
     */
    public static Date getNextDay(Date date, int days) {
        // Calendar rolls over month and year boundaries, so Jan 31 plus 1 day is Feb 1. The time
        // of day is kept.
        return addDays(date, days);
    }

    /**
     * 向前推移若干天
     */
    public static Date getLastDay(Date date, int days) {
        return addDays(date, -days);
    }

    /**
     * 日期格式化
     *
     * @param clearTime 是否清空时分秒
     */
    public static Date getDataFormat(Date date, boolean clearTime) {
        // When clearTime is false, the same Date instance is returned.
        if (date == null || !clearTime) {
            return date;
        }
        return truncateDateTime(date);
    }

    /**
     * 日期所在的年月，如 2023-08
     */
    public static String getYearAndMonth(Date date) {
        // A new SimpleDateFormat is created per call because the class is not thread-safe.
        return date == null ? null : new SimpleDateFormat(YEAR_MONTH).format(date);
    }

    /**
     * 年月(yyyy-MM)的开始和结束时间：[当月1日 00:00:00, 当月最后一日 23:59:59]
     */
    public static Date[] getMothStartAndEnd(String yearAndMonth) {
        Date monthStart;
        try {
            // The default parser is lenient and uses the default time zone, so an out-of-range
            // month such as 2023-13 rolls over to January 2024 instead of failing.
            monthStart = new SimpleDateFormat(YEAR_MONTH).parse(yearAndMonth);
        } catch (ParseException e) {
            throw new KDBizException(String.format("年月格式不正确：%s", yearAndMonth));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(monthStart);
        // Adding one month and then subtracting one day gives the last day of the month. For
        // 2023-02, Mar 1 becomes Feb 28.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new Date[]{monthStart, appendtTime(calendar.getTime(), true)};
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
