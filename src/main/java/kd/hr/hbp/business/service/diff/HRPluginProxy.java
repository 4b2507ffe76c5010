package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.plugin.ExtPluginRegistry;

/**
 * Calls the plug-ins registered for an extension point. When plug-ins are registered under the
 * extension code they replace the default implementation; when none is, the default is called, and
 * with no default nothing runs.
 *
 * @param <T> the extension interface
 */
public class HRPluginProxy<T> {

    private static final Log LOGGER = LogFactory.getLog(HRPluginProxy.class);

    private final T defaultImpl;

    private final Class<T> pluginClass;

    private final String extCode;

    private final Predicate<T> pluginFilter;

    /**
     * @param defaultImpl  the implementation used when no plug-in is registered, may be null
     * @param pluginClass  the extension interface
     * @param extCode      the extension code the plug-ins are registered under
     * @param pluginFilter keeps only the plug-ins it accepts, null for all
     */
    public HRPluginProxy(T defaultImpl, Class<T> pluginClass, String extCode, Predicate<T> pluginFilter) {
        this.defaultImpl = defaultImpl;
        this.pluginClass = pluginClass;
        this.extCode = extCode;
        this.pluginFilter = pluginFilter;
    }

    /** The registered plug-ins that pass the filter, in registration order. */
    private List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        for (T plugin : ExtPluginRegistry.getPlugins(extCode, pluginClass)) {
            if (pluginFilter == null || pluginFilter.test(plugin)) {
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    /**
     * Applies the call to every plug-in instead of the default implementation, or to the default
     * when there is no plug-in; returns the results in call order (empty when nothing ran).
     */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<T> plugins = getPlugins();
        if (plugins.isEmpty() && defaultImpl != null) {
            plugins.add(defaultImpl);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            LOGGER.info("HRPluginProxy call {} on {}", extCode, plugin.getClass().getName());
            results.add(call.apply(plugin));
        }
        return results;
    }
}
