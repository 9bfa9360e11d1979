/*
 * Converts between Date, Calendar, formatted strings and yyyyMMdd integers, and derives day
 * boundaries, month lengths and elapsed-time text. Formatting and parsing go through
 * getDateFormat, which builds a new SimpleDateFormat on each call, so no formatter state is shared
 * between threads. Day truncation has two routes: truncateDateTime(Date) round-trips through
 * yyyyMMdd text, while truncateDate and isDateInRange zero the calendar fields directly. Each
 * Calendar here comes from the default time zone and locale, so midnight means local midnight.
 */
package kd.macc.faf.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class IDataDateUtil {

	public final static String yyyyMMddHHmmssSSS = "yyyyMMddHHmmssSSS";
	public final static String yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";
	public final static String yyyyMMdd = "yyyyMMdd";
	
	private final static SimpleDateFormat getDateFormat() {
		return getDateFormat(yyyyMMdd);
	}
	private final static SimpleDateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
	/**
	 * The eight-digit yyyyMMdd text is read as an int, so a later day always compares numerically
	 * larger; null stays null.
	 */
	public static Integer dateToInteger(Date sourceDate) {
		if (sourceDate == null) return null;
		return Integer.valueOf(getDateFormat().format(sourceDate));
	}
	
	public static String dateToString(Date sourceDate, String pattern) {
		if (sourceDate == null) return null;
		return getDateFormat(pattern).format(sourceDate);
	}
	public static String dateToString(Date sourceDate) {
		return dateToString(sourceDate, yyyyMMdd);
	}
	
	/**
	 * Text that fails to parse yields null instead of an exception, the same result as null input.
	 */
	public static Date stringToDate(String source, String pattern) {
		if (source == null) return null;
		try {
			return getDateFormat(pattern).parse(source);
		} catch (ParseException e) {
			return null;
		}
	}
	public static Date stringToDate(String source) {
		return stringToDate(source, yyyyMMdd);
	}
	
	
	
	/**
	 * Formatting to yyyyMMdd and parsing back drops the time of day, leaving local midnight of the
	 * same day; the ParseException fallback zeroes the fields through a Calendar instead.
	 */
	public static Date truncateDateTime(Date source) {
		if (source == null) return source;
		try {
			SimpleDateFormat formatter = getDateFormat();
			return formatter.parse(formatter.format(source));
		} catch (ParseException e) {
			return truncateDate(source);
		}
	}
	
	/**
	 * Milliseconds since local midnight; for example, 13:30:00.000 gives 13.5 × 3,600,000 =
	 * 48,600,000. Null input returns -1.
	 */
	public static long getTimeInDay(Date sourceDt) {
		if (sourceDt == null) return -1;
		return sourceDt.getTime() - truncateDateTime(sourceDt).getTime();
	}

	/**
	 * month is 1-based here and is shifted to Calendar's 0-based index, so 3 becomes 2. Truncation
	 * is needed because getInstance carries the current time of day.
	 */
	public static Date getDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day);
		return truncateDateTime(calendar.getTime());
	}
	
	public static Date getCurrentDate() {
		return truncateDateTime(new Date());
	}
	
	/**
	 * Mutates the given calendar in place and returns the same instance, so calls can be chained.
	 */
	public static Calendar truncateCalendarTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.clear(Calendar.MINUTE);
	    calendar.clear(Calendar.SECOND);
	    calendar.clear(Calendar.MILLISECOND);
	    calendar.clear(Calendar.ZONE_OFFSET);
	    calendar.clear(Calendar.DST_OFFSET);
	    return calendar;
	}
	public static Date getDateTime(int year, int month, int day, int hour, int min, int sec) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month - 1, day, hour, min, sec);
		// Without this, getInstance would leave the current millisecond in the result.
		calendar.clear(Calendar.MILLISECOND);
		return calendar.getTime();
	}
	
	/**
	 * field is a Calendar constant, so Calendar.MONTH comes back 0-based.
	 */
	public static int getDateValue(int field, Date sourceDate) {
		Calendar calendar = GregorianCalendar.getInstance();
	    calendar.setTime(sourceDate);
	    return calendar.get(field);
	}
	
	public static Date appendtTime(Date sourceDate, boolean maxTime) {
		return appendtTime(Calendar.getInstance(), sourceDate, maxTime);
	}
	/**
	 * With a null sourceDate the calendar keeps the time it already holds, which is the current
	 * moment in the two-argument overload. maxTime gives 23:59:59.000, because milliseconds are
	 * cleared in both modes; otherwise the time is 00:00:00.000. The passed calendar is modified.
	 */
	public static Date appendtTime(Calendar calendar, Date sourceDate, boolean maxTime) {
		if (sourceDate != null) calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, maxTime ? 23 : 0);
		calendar.set(Calendar.MINUTE, maxTime ? 59 : 0);
		calendar.set(Calendar.SECOND, maxTime ? 59 : 0);
		calendar.clear(Calendar.MILLISECOND);
		return calendar.getTime();
	}
	
	public static Date appendtTime(Date sourceDate) {
		return appendtTime(sourceDate, false);
	}
	
	public static Date truncateDate(Date sourceDate) {
		Calendar calendar = GregorianCalendar.getInstance();
		return truncateDate(calendar, sourceDate);
	}
	/**
	 * Overwrites the calendar's time with sourceDate, so a caller's own calendar does not come
	 * back unchanged.
	 */
	protected static Date truncateDate(Calendar calendar, Date sourceDate) {
		calendar.setTime(sourceDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		return calendar.getTime();
	}
    protected static long truncateDateTime(Calendar calendar, Date sourceDate) {
        return truncateDate(calendar, sourceDate).getTime();
    }
    
    /**
     * Compares whole days only, inclusive at both ends, so a time late on the end day still
     * counts. One calendar serves all three truncations because each call resets it with setTime.
     */
    public static boolean isDateInRange(Date checkDate, Date startRange, Date endRange) {
    	if (checkDate == null) return false;
    	Calendar calendar = GregorianCalendar.getInstance();
    	long checkTime = truncateDateTime(calendar, checkDate);
        long startTime = truncateDateTime(calendar, startRange);
        long endTime = truncateDateTime(calendar, endRange);
        return checkTime >= startTime && checkTime <= endTime;
    }
    
    public static int getMonthPeriodDayCnt(Date sourceDate) { 
    	Calendar calendar = GregorianCalendar.getInstance();
    	calendar.setTime(sourceDate);
    	return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
    
    public static int getDayOfMonth(Date sourceDate) {
    	Calendar calendar = GregorianCalendar.getInstance();
    	calendar.setTime(sourceDate);
    	return calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    /**
     * 计算两个时间差，返回的是的时 分 秒 毫秒
     *
     * @param endDate 结束时间
     * @param nowDate 开始时间
     */
    public static String getTimeDiff(Date endDate, Date nowDate) {
    	return getTimeDiff(endDate.getTime() - nowDate.getTime());

    }
    /**
     * Splits a millisecond count into day, hour, minute, second and millisecond remainders. For
     * example, 3,723,045 gives hour 1, min 2, s 3 and ms 45, and the text "01:02:03:045". Hours,
     * minutes and seconds are padded to two digits and milliseconds to three.
     */
    public static String getTimeDiff(long diff) {
        long day = diff / (24 * 60 * 60 * 1000);
        long hour = (diff / (60 * 60 * 1000) - day * 24);
        long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);
        long s = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
        long ms = (diff - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - min * 60 * 1000 - s * 1000);
        StringBuilder executeTime = new StringBuilder();
        executeTime.append(hour <= 9 ? "0" + hour : hour).append(':');
        executeTime.append(min <= 9 ? "0" + min : min).append(':');
        executeTime.append(s <= 9 ? "0" + s : s).append(':');
        executeTime.append(ms <= 9 ? "00" + ms : ms <= 99 ? "0" + ms : ms + "");
        return executeTime.toString();
    }

}
