package kd.fi.bcm.business.util;


public class HWModelParamUtil {

    public static String getModelType(long modelId) {
        // PENDING formplugin/intergration/scheme/ISSchemeDataCollectPlugin2.java:1303
        return null;
    }

    public static String getModelType(Long modelId) {
        // PENDING formplugin/report/csl/LinkIntegrationPlugin.java:97; formplugin/report/csl/LinkIntegrationPlugin.java:198
        return null;
    }

    public static String getFirstCustomDimIsView(Long modelId) {
        // PENDING formplugin/datatrace/DataTracePlugin.java:4529
        return null;
    }

}
