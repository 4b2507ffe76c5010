// Stand-in for the platform: the system and user time zones (both the JVM default here).
package kd.bos.service;

import java.util.TimeZone;

public final class KDDateUtils {

    private KDDateUtils() {
    }

    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}
