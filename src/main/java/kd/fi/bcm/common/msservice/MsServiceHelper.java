package kd.fi.bcm.common.msservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Calls the application's micro services (cloud "fi", app "bcm") through the host's service dispatch.
 */
public class MsServiceHelper {

    private MsServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, args);
    }

    /** Runs the currency conversion described by the JSON parameter; returns the service's answer. */
    public static String invokeMcConvertService(String param) {
        Object result = DispatchServiceHelper.invokeBizService("fi", "bcm", "McConvertMsService", "convert", param);
        return result == null ? null : result.toString();
    }

    /** Runs the merge calculation described by the JSON parameter. */
    public static void invokeMcCalculateService(String param) {
        DispatchServiceHelper.invokeBizService("fi", "bcm", "McCalculateMsService", "calculate", param);
    }
}
