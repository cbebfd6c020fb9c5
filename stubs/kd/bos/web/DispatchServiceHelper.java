// Stand-in for the host platform: the call of a named service of the platform.
package kd.bos.web;

/** The stand-in hosts no such services, so every call fails. */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        throw absent(appId + "/" + serviceName, methodName);
    }

    private static UnsupportedOperationException absent(String service, String method) {
        return new UnsupportedOperationException("The stand-in hosts no service " + service + "." + method);
    }
}
