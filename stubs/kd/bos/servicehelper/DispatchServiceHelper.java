// Stand-in for the host platform: calls services of other clouds and apps by name. A service of this application
// (cloud "fi", app "bcm") is its own class kd.fi.bcm.service.<Name>Impl; another app's service is a plain stand-in
// kd.bos.servicehelper.apps.<cloud>.<app>.<Name> in stubs/. A name that no class answers fails with the service asked for.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "fi".equals(cloudId) && "bcm".equals(appId) ? "kd.fi.bcm.service." + serviceName + "Impl"
                : "kd.bos.servicehelper.apps." + cloudId + "." + appId + "." + serviceName;
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw absent(cloudId + "/" + appId + "/" + serviceName, methodName);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return method.invoke(serviceClass.getDeclaredConstructor().newInstance(), args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw absent(cloudId + "/" + appId + "/" + serviceName, methodName);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        // This stub always throws, for any app, service or method; the platform calls the named
        // BOS service.
        throw absent(appId + "/" + serviceName, methodName);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type == char.class ? Character.class : type == byte.class ? Byte.class
                : type == short.class ? Short.class : Float.class;
    }

    private static UnsupportedOperationException absent(String service, String method) {
        return new UnsupportedOperationException("Service " + service + "." + method + " is not installed on the stand-in platform.");
    }
}
