package kd.hr.hbp.common.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One lock object per key, so work on the same key can be serialized while other keys run.
 */
public class HRLockObjectUtils {

    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private HRLockObjectUtils() {
    }

    public static Object getLockObject(String key) {
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }
}
