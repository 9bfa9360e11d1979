/*
 * Holds a start and end date as "yyyy-MM-dd" strings and converts them on demand to java.util.Date
 * or LocalDate. The three constructors accept a comma-joined pair, two separate strings, or two
 * Dates. The string forms are always kept, while the Date and LocalDate values are filled lazily
 * by the getters and cached in the mutable fields. Format errors surface as KDBizException from
 * the constructors or the Date getters. getShowText and getDateRange rebuild the display text and
 * the comma-joined text from the stored strings.
 */
package kd.macc.faf.fas.dto;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 日期区间
 */
public class FAFDateRange implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * One formatter per instance, shared by the Date constructor, the two-string constructor and
     * the Date getters, so every Date conversion uses the same pattern.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Date startDate;
    private Date endDate;
    private LocalDate startLocalDate;
    private LocalDate endLocalDate;
    private final String startDateStr;
    private final String endDateStr;

    /**
     * Only splits the text; the dates are parsed later by the getters. A missing comma or a null
     * input becomes a KDBizException, and text that ends in a comma also fails at index 1 because
     * split drops trailing empty strings. Any parts after the second are ignored.
     */
    public FAFDateRange(String range) {
        try {
            String[] _daterange = range.split(",");
            startDateStr = _daterange[0];
            endDateStr = _daterange[1];
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期区间格式错误：%s ", "FAFDateRange_0", "macc-faf-common"), range));
        }
    }

    public FAFDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.startDateStr = simpleDateFormat.format(startDate);
        this.endDateStr = simpleDateFormat.format(endDate);
    }

    /**
     * An empty or null string leaves the matching Date null instead of failing, so an open-ended
     * range is allowed; getShowText and getDateRange then print "null" for that side.
     */
    public FAFDateRange(String startDateStr, String endDateStr) {
        this.startDateStr = startDateStr;
        this.endDateStr = endDateStr;
        try {
            if (StringUtils.isNotEmpty(startDateStr)) {
                this.startDate = simpleDateFormat.parse(startDateStr);
            }
            if (StringUtils.isNotEmpty(endDateStr)) {
                this.endDate = simpleDateFormat.parse(endDateStr);
            }
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期区间格式错误：%1$s ~ %2$s ", "FAFDateRange_1", "macc-faf-common"), startDateStr, endDateStr));
        }
    }

    public String getStartDateStr() {
        return startDateStr;
    }

    public String getEndDateStr() {
        return endDateStr;
    }

    public String getShowText() {
        return getStartDateStr() + " ~ " + getEndDateStr();
    }

    public String getDateRange() {
        return getStartDateStr() + "," + getEndDateStr();
    }

    /**
     * Lazily parses startDateStr when the constructor left startDate unset, caching the result for
     * later calls; an empty string returns null.
     */
    public Date getStartDate() {
        if (startDate == null && StringUtils.isNotEmpty(startDateStr)) {
            try {
                startDate = simpleDateFormat.parse(startDateStr);
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("日期过时错误:%s", "FAFDateRange_2", "macc-faf-common"), startDateStr));
            }
        }
        return startDate;
    }

    public Date getEndDate() {
        if (endDate == null && StringUtils.isNotEmpty(endDateStr)) {
            try {
                endDate = simpleDateFormat.parse(endDateStr);
            } catch (ParseException e) {
                throw new KDBizException(String.format(ResManager.loadKDString("日期过时错误:%s", "FAFDateRange_2", "macc-faf-common"), endDateStr));
            }
        }
        return endDate;
    }

    /**
     * The LocalDate is parsed with ISO_DATE, separately from the lenient SimpleDateFormat, so a
     * string the Date getter accepts may still throw an uncaught DateTimeParseException here.
     */
    public LocalDate getStartLocalDate() {
        if (startLocalDate == null && StringUtils.isNotEmpty(startDateStr)) {
            startLocalDate = LocalDate.parse(startDateStr, DateTimeFormatter.ISO_DATE);
        }
        return startLocalDate;
    }

    public LocalDate getEndLocalDate() {
        if (endLocalDate == null && StringUtils.isNotEmpty(endDateStr)) {
            endLocalDate = LocalDate.parse(endDateStr, DateTimeFormatter.ISO_DATE);
        }
        return endLocalDate;
    }

    /**
     * Builds a range with no end, so only the start side is parsed; an empty input gives null.
     */
    public static Date toDate(String dateStr) {
        return new FAFDateRange(dateStr, null).getStartDate();
    }

}
