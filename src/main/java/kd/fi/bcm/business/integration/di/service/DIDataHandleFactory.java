package kd.fi.bcm.business.integration.di.service;


public class DIDataHandleFactory {

    public static Object getDataHandleService(String issrc) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:900
        return null;
    }

}
