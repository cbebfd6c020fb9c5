package kd.fi.bcm.business.integration;

import java.util.Map;

public class IntegrationServiceHelper {

    public static Object writeLog(Map<String,Object> params) {
        // Missing: no entity for the open-API call log is named anywhere in this repo.
        return null;
    }

    public static void syncBaseData(Map<String,Object> syncParam) {
        // Missing: the base-data sync service of the source systems is not in this repo.
    }

}
