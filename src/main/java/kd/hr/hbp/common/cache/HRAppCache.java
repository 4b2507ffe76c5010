package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application cache, one region per name, shared by all callers in the process.
 */
public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    /** The cache region of this name, created on first use. */
    public static IHRAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, name -> new HRAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
