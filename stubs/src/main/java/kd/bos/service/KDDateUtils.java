// Stand-in for the platform: the system and user time zones (the JVM default; the user's can be set).
package kd.bos.service;

import java.util.TimeZone;

public final class KDDateUtils {

    private static volatile TimeZone userTimeZone;

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getUserTimeZone() {
        TimeZone zone = userTimeZone;
        return zone != null ? zone : TimeZone.getDefault();
    }

    /** Sets the current user's time zone (null: the JVM default again). */
    public static void setUserTimeZone(TimeZone zone) {
        userTimeZone = zone;
    }
}
