package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;

/**
 * Time zone of a date-time field, as a zone id such as "Asia/Shanghai".
 */
public class TimeZoneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String timeZone;

    public TimeZoneInfo() {
    }

    public TimeZoneInfo(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
