package kd.fi.bcm.business.integration.di.provider;


public class DIImportDataFactory {

    public static Object getImportDataService(String issrc) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:901
        return null;
    }

}
