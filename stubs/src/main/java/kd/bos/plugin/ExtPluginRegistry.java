// Stand-in for the platform: the registry of extension plug-ins that apps register under an extension code.
package kd.bos.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtPluginRegistry {

    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    public static void register(String extCode, Object plugin) {
        PLUGINS.computeIfAbsent(extCode, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void unregister(String extCode, Object plugin) {
        List<Object> list = PLUGINS.get(extCode);
        if (list != null) {
            list.remove(plugin);
        }
    }

    /** The plug-ins registered under the code that are of the given type, in registration order. */
    public static <T> List<T> getPlugins(String extCode, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object plugin : PLUGINS.getOrDefault(extCode, List.of())) {
            if (type.isInstance(plugin)) {
                result.add(type.cast(plugin));
            }
        }
        return result;
    }
}
