package kd.fi.bcm.business.integration;

import java.util.Map;

public class IntegrationServiceHelper {

    public static Object writeLog(Map<String,Object> params) {
        // Missing: no entity for the open-API call log is named anywhere in this repo.
        return null;
    }

    public static void syncBaseData(Map<String,Object> syncParam) {
        // PENDING formplugin/intergration/scheme/ISSchemeListPlugin.java:1683; formplugin/intergration/scheme/IntegrationSchemeListPlugin.java:715
    }

}
