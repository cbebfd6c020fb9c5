// Stand-in for the host platform: looks up the platform's services by interface or by name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.LocalLogService;
import kd.bos.schedule.api.LocalScheduleManager;
import kd.bos.schedule.api.ScheduleManager;

/**
 * Services are kept by their interface's simple name. The log service and the scheduler are built in;
 * any other service is named in stub-host.properties as "service.SimpleName=implementation class",
 * or put in with register.
 */
public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ILogService.class.getSimpleName(), new LocalLogService());
        SERVICES.put(ScheduleManager.class.getSimpleName(), new LocalScheduleManager());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, ServiceFactory::create);
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type.getSimpleName(), service);
    }

    private static Object create(String name) {
        String impl = RequestContext.settings().getProperty("service." + name);
        if (impl == null) {
            throw new IllegalStateException("no service " + name + " (set service." + name + " in stub-host.properties)");
        }
        try {
            return Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + name + " from " + impl + ": " + e, e);
        }
    }
}
