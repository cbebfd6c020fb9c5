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

    /** Runs the currency conversion described by the JSON parameter (ExecuteContext.toString), a service of this application; its errors, or null. */
    public static String invokeMcConvertService(String param) {
        return kd.fi.bcm.business.convert.util.ConvertServiceHelper.convertByContext(param);
    }

    /** Runs the merge calculation described by the JSON parameter (ExecuteContext.toString), a service of this application; a failure is raised. */
    public static void invokeMcCalculateService(String param) {
        kd.fi.bcm.business.mergecontrol.MergeControlHelper.calculateByContext(param);
    }
}
