// Stand-in for the platform: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private int timeZoneTransType;

    /** 1 when the value is shown in the user's time zone; the stand-in's fields keep the system zone (0) unless set. */
    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }
}
