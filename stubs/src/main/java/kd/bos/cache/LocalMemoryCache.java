// Stand-in for the platform: a local cache of one region and type; entries expire after the configured timeout (seconds).
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    private final CacheConfigInfo config;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public synchronized void put(String key, Object value) {
        if (config.getMaxItemSize() > 0 && entries.size() >= config.getMaxItemSize() && !entries.containsKey(key)) {
            entries.remove(entries.keySet().iterator().next());
        }
        entries.put(key, new Object[]{value, System.currentTimeMillis() + config.getTimeout() * 1000L});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
