package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * Collection checks shared by the HR services.
 */
public class HRCollUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
