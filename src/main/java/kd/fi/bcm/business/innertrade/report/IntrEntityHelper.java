package kd.fi.bcm.business.innertrade.report;

public class IntrEntityHelper {
    public static boolean checkCommonParentEntity(String text, String longNumber, String longNumber2) {
        // PENDING formplugin/innertrade/report/IntrCslReportFillInPlugin.java:406
        return false;
    }

}
