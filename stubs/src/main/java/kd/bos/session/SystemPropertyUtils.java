// Stand-in for the platform: tenant-level system properties, settable by the caller.
package kd.bos.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SystemPropertyUtils {

    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    private SystemPropertyUtils() {
    }

    /** The property for the tenant, else the one set for all tenants, else null. */
    public static String getProptyByTenant(String key, String tenantId) {
        String v = PROPERTIES.get(tenantId + "/" + key);
        return v != null ? v : PROPERTIES.get(key);
    }

    public static void setProperty(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.put(key, value);
        }
    }
}
