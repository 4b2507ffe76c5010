package kd.hr.hbp.business.service.formula.utils;

import java.util.Collection;

/**
 * List helpers for formula dependency fields.
 */
public class FormulaListUtils {

    private FormulaListUtils() {
    }

    /**
     * Joins the values with the separator; a null or empty collection gives "".
     */
    public static String join(Collection<String> values, String separator) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(separator, values);
    }
}
