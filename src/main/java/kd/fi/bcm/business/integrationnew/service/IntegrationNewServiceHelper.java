package kd.fi.bcm.business.integrationnew.service;


public class IntegrationNewServiceHelper {

    public static StringBuilder calculate(long spend) {
        // PENDING formplugin/intergration/di/DIExecuteDetailPlugin.java:1037
        return null;
    }

    public static StringBuilder calculate(Long spend) {
        // PENDING formplugin/report/excelrptimport/ExcelRptImportHandler.java:1288
        return null;
    }

    public static String setImportmode(Object value, long id, long id2, int index) {
        // PENDING formplugin/intergration/scheme/ISSchemeListPlugin.java:1937
        return null;
    }

}
