package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
}
