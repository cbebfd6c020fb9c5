package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;

public class DIIntegrateDispatcher2 {

    public static boolean submitTask2(IntegrateEntity intEntity, boolean flag) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:815
        return false;
    }

    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync) {
        // PENDING formplugin/intergration/di/DISchemeDataCollectListPlugin.java:1269
        return false;
    }

}
