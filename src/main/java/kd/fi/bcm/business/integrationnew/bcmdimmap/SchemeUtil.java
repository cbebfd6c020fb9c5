package kd.fi.bcm.business.integrationnew.bcmdimmap;


public class SchemeUtil {

    public static Object getDIProduct() {
        // PENDING task/integration/IntegrationParamPlugin.java:152; formplugin/schedule/DispatchParamSettingPlugin.java:111
        return null;
    }

    public static Object getDIExtProduct() {
        // PENDING formplugin/intergration/scheme/ExtTargFieldSettingPlugin.java:123
        return null;
    }

}
