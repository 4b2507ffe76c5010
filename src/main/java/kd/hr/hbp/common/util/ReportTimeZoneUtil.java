package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * Time zones of report date-time fields.
 */
public class ReportTimeZoneUtil {

    private ReportTimeZoneUtil() {
    }

    /**
     * The time zone set on the field with this alias, or null when the field is unknown or has
     * none.
     */
    public static TimeZone transferDateTimeFieldTimeZone(List<HRComplexObjFieldInfo> fieldInfoList, String alias) {
        if (fieldInfoList == null) {
            return null;
        }
        for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
            if (HRStringUtils.equals(fieldInfo.getAlias(), alias) && fieldInfo.getTimeZoneInfo() != null
                    && HRStringUtils.isNotEmpty(fieldInfo.getTimeZoneInfo().getTimeZone())) {
                return TimeZone.getTimeZone(fieldInfo.getTimeZoneInfo().getTimeZone());
            }
        }
        return null;
    }

    /**
     * The date whose wall-clock reading in the system time zone is what the given instant reads
     * in the given time zone, at the precision of the format. 12:00 UTC with zone Asia/Shanghai
     * gives 20:00 in the system zone.
     */
    public static Date transferUserDateTimeFormat(TimeZone timeZone, Date date, String format) throws ParseException {
        SimpleDateFormat zoned = new SimpleDateFormat(format);
        zoned.setTimeZone(timeZone);
        return new SimpleDateFormat(format).parse(zoned.format(date));
    }
}
