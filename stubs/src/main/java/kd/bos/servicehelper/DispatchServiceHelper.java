// Stand-in for the platform: calls services of other applications by name, from a registry of local objects.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDBizException;

/**
 * A service is registered under a factory prefix ("cloud.app" for biz services, "isv.cloud.app" for
 * ISV services, "bos.app" for platform services) and its name; a call runs the public method of
 * that name whose parameters accept the arguments.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Registers a service object (replacing one of the same prefix and name). */
    public static void register(String factoryPrefix, String serviceName, Object service) {
        SERVICES.put(factoryPrefix + "." + serviceName, service);
    }

    public static void unregister(String factoryPrefix, String serviceName) {
        SERVICES.remove(factoryPrefix + "." + serviceName);
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... paras) {
        return invoke(cloudId + "." + appId, serviceName, methodName, paras);
    }

    public static <T> T invokeService(String factoryQualifiedPrefix, String appId, String serviceName,
        String methodName, Object... paras) {
        return invoke(factoryQualifiedPrefix, serviceName, methodName, paras);
    }

    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... paras) {
        return invoke("bos." + appId, serviceName, methodName, paras);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(String prefix, String serviceName, String methodName, Object[] paras) {
        Object service = SERVICES.get(prefix + "." + serviceName);
        if (service == null) {
            throw new KDBizException(String.format("Service %s.%s is not registered", prefix, serviceName));
        }
        Object[] args = paras == null ? new Object[0] : paras;
        Method method = find(service.getClass(), methodName, args);
        try {
            method.setAccessible(true);
            return (T) method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.format("%s.%s failed: %s", serviceName, methodName, cause));
        } catch (IllegalAccessException e) {
            throw new KDBizException(String.format("%s.%s is not accessible", serviceName, methodName));
        }
    }

    private static Method find(Class<?> type, String methodName, Object[] args) {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < params.length && ok; i++) {
                ok = args[i] == null ? !params[i].isPrimitive()
                    : ClassUtils.primitiveToWrapper(params[i]).isInstance(args[i]);
            }
            if (ok) {
                return m;
            }
        }
        throw new KDBizException(String.format("Service %s has no method %s for %d arguments",
            type.getName(), methodName, args.length));
    }
}
