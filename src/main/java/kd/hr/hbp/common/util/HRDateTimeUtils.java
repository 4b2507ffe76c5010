package kd.hr.hbp.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.service.KDDateUtils;

/**
 * Date parsing and formatting shared by the HR services.
 */
public class HRDateTimeUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * Parses {@code yyyy-MM-dd HH:mm:ss} or {@code yyyy-MM-dd} text in the local time zone.
     */
    public static Date parseDateLocal(String dateStr) throws ParseException {
        return parseDate(dateStr);
    }

    public static Date parseDate(String dateStr) throws ParseException {
        String pattern = dateStr != null && dateStr.trim().length() > YYYY_MM_DD.length() ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD;
        return parseDate(dateStr == null ? null : dateStr.trim(), pattern);
    }

    public static Date parseDate(String dateStr, String pattern) throws ParseException {
        if (dateStr == null) {
            throw new ParseException("null", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(dateStr);
    }

    /**
     * The current date and time.
     */
    public static Date getNowDateTime() {
        return new Date();
    }

    /**
     * A date format in the current user's setting: yyyy-MM-dd, in the user's time zone.
     */
    public static DateFormat getUserSettingFormat() {
        SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD);
        format.setTimeZone(KDDateUtils.getUserTimeZone());
        return format;
    }

    /**
     * The date cut to the start of its day (system time zone); null stays null.
     */
    public static Date splitYYYY_MM_DD(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The first day of the current month, at the start of the day (system time zone).
     */
    public static Date getFirstDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return splitYYYY_MM_DD(calendar.getTime());
    }

    /**
     * The first day of the current year, at the start of the day (system time zone).
     */
    public static Date getFirstDayOfCurrentYear() {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return splitYYYY_MM_DD(calendar.getTime());
    }
}
