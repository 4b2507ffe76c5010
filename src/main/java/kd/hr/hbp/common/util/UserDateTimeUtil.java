package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

import kd.bos.service.KDDateUtils;

/**
 * Shows dates in the current user's time zone.
 */
public class UserDateTimeUtil {

    /**
     * The date whose system-zone wall clock reads what the instant reads in the user's zone.
     */
    public Date transferUserDateTimeFormat(Date date) throws ParseException {
        return ReportTimeZoneUtil.transferUserDateTimeFormat(KDDateUtils.getUserTimeZone(), date,
            HRDateTimeUtils.YYYY_MM_DD_HH_MM_SS);
    }
}
