package kd.fi.bcm.business.util;


public class CurrencyTool {

    public static boolean isTransCurrency(String memNum) {
        // PENDING formplugin/report/floatreport/AutoFloatWithoutViewHandle.java:709; formplugin/report/style/adjust/FloatDataProvider.java:257
        return false;
    }

}
