// Stand-in for the platform: platform services by interface; the log service records what it is given.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class, new RecordingLogService());
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }

    /** The default log service: keeps every log it is given, in order. */
    public static class RecordingLogService implements ILogService {

        private final List<AppLogInfo> logs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void addLog(AppLogInfo log) {
            logs.add(log);
        }

        public List<AppLogInfo> getLogs() {
            return logs;
        }
    }
}
