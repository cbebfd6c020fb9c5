package kd.fi.bcm.business.util;


public class BcmDLockUtil {

    public static Object lockReportEntity(Object value, Object value2, Object value3, Object value4, Object value5, Object value6, Object value7) {
        // PENDING formplugin/report/util/ReportRecordUtil.java:387
        return null;
    }

    public static String getSolutionLockKey(long modelId, String solutionNumber) {
        // PENDING formplugin/analytics/service/AnalyticsSolutionService.java:183
        return null;
    }

    public static void lockOpenReportWhenSave(String text) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:10111
    }

    public static void unLockOpenReportWhenSave(String text) {
        // PENDING formplugin/report/AbstractMultiReportPlugin.java:15552
    }

    public static void lockOpenReport(String text) {
        // PENDING formplugin/report/multi/SwitchUnRefreshReportPlugin.java:103; formplugin/report/csl/CslReportProcessPlugin.java:681
    }

    public static void unLockOpenReport(String text) {
        // PENDING formplugin/report/multi/SwitchUnRefreshReportPlugin.java:138; formplugin/report/multi/SwitchUnRefreshReportPlugin.java:203
    }

    public static void canUnlockOpenReport(String text) {
        // PENDING formplugin/report/csl/CslReportProcessPlugin.java:2094; formplugin/report/csl/CslReportProcessPlugin.java:2473
    }

    public static boolean tryOpenReport(String menuPageID) {
        // PENDING formplugin/report/ReportListPlugin.java:7297
        return false;
    }

    public static boolean tryOpenReportWhenSave(String menuPageID) {
        // PENDING formplugin/report/ReportListPlugin.java:7297
        return false;
    }

}
