/*
 * Null-tolerant string checks: null counts as empty, and two nulls compare equal.
 */
package kd.hr.hbp.common.util;

/**
 * String checks shared by the HR services.
 */
public class HRStringUtils {

    /**
     * Only null and a zero-length string count as empty; text of spaces does not.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String value1, String value2) {
        // Null equals only null; otherwise String.equals decides, so case matters here.
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    public static boolean equalsIgnoreCase(String value1, String value2) {
        return value1 == null ? value2 == null : value1.equalsIgnoreCase(value2);
    }
}
