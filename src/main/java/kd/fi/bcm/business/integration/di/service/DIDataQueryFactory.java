package kd.fi.bcm.business.integration.di.service;


public class DIDataQueryFactory {

    public static Object getDataQueryService(String isSrc) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:332; formplugin/intergration/di/DIExecutDetailQuery.java:44
        return null;
    }

}
