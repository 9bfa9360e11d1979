// Stand-in for the Kingdee Cosmic platform: date arithmetic (weeks start on Monday; an end is the next period's start).
package kd.bos.service;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    private static Date toDate(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static LocalDate toLocal(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date today() {
        return toDate(LocalDate.now());
    }

    public static Date addDays(Date date, int days) {
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
    }

    /** Monday 00:00 of the week {@code offset} weeks from this one. */
    public static Date getTheWeekStart(int offset) {
        return toDate(LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(offset));
    }

    /** The (exclusive) end of that week: the next Monday 00:00. */
    public static Date getTheWeekEnd(int offset) {
        return toDate(toLocal(getTheWeekStart(offset)).plusWeeks(1));
    }

    public static Date getTheMonthStart(int offset) {
        return toDate(LocalDate.now().withDayOfMonth(1).plusMonths(offset));
    }

    /** The (exclusive) end of that month: the first day of the next month, 00:00. */
    public static Date getTheMonthEnd(int offset) {
        return toDate(LocalDate.now().withDayOfMonth(1).plusMonths(offset + 1L));
    }
}
