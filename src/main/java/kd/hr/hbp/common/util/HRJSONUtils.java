package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON conversions shared by the HR services.
 */
public class HRJSONUtils {

    /** The JSON text of the object. */
    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }

    /**
     * A custom-parameter value as a Long: a number, or its text (also as a quoted JSON string).
     * Null and blank text give null.
     */
    public static Long getLongValOfCustomParam(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.startsWith("\"")) {
            text = JSON.parseObject(text, String.class).trim();
        }
        return text.isEmpty() ? null : Long.valueOf(text);
    }
}
