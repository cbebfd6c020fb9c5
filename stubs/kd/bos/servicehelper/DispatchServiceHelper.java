// Stand-in for the host platform: calls services of other clouds and apps. None is installed with the
// stand-in, so every call fails with the name of the service asked for.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("Service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName
                + " is not installed on the stand-in platform.");
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        throw new UnsupportedOperationException("Service " + appId + "/" + serviceName + "." + methodName
                + " is not installed on the stand-in platform.");
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... params) {
        return invokeBOSService(appId, serviceName, methodName, params);
    }
}
