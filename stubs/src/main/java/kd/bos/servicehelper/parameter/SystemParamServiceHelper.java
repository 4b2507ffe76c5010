// Stand-in for the platform: application parameters per application and org, kept in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<AppParam, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    /** A copy of the parameters of the application and org; empty when none were saved. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = PARAMS.get(new AppParam(param.getAppId(), param.getOrgId()));
        return values == null ? new HashMap<>() : new HashMap<>(values);
    }

    /** Saves (replaces) the parameters of the application and org. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        PARAMS.put(new AppParam(param.getAppId(), param.getOrgId()), new HashMap<>(values));
    }
}
