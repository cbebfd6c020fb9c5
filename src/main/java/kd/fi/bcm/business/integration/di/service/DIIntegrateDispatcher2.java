package kd.fi.bcm.business.integration.di.service;

import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;

public class DIIntegrateDispatcher2 {

    public static boolean submitTask2(IntegrateEntity intEntity, boolean flag) {
        // Missing: the data-integration job dispatcher (scheduling and execution engine) is not in this repo.
        return false;
    }

    public static boolean submitTaskDistribute(IntegrateEntity intEntity, boolean isSync) {
        // Missing: the data-integration job dispatcher (scheduling and execution engine) is not in this repo.
        return false;
    }

}
