package kd.fi.bcm.business.formula.calculate.ctx;


public class CalContext {

    public CalContext(String text, long id, Long value, Long value2, Long value3) {
        // text
        // id
        // value
        // value2
        // value3
    }

    public CalContext(String modelnumber, String orgNumber, Object value, Object value2, Object value3, Object value4) {
        // modelnumber
        // orgNumber
        // value
        // value2
        // value3
        // value4
    }

    public CalContext(String modelNumber, String org, String year, String period, String scenario, String text) {
        // modelNumber
        // org
        // year
        // period
        // scenario
        // text
    }

    public CalContext(String modelNumber, Object value, String year, String period, String scenario, Object value2) {
        // modelNumber
        // value
        // year
        // period
        // scenario
        // value2
    }

    public CalContext() {
    }

    public void setProperty(String text, String intrModifyName) {
        // PENDING formplugin/innertrade/export/IntrReportMultiExportService.java:512
    }

    public void setProperty(String text, long modelId) {
        // PENDING formplugin/checkupchk/CheckUpChkReportPlugin.java:1070
    }

    public void setProperty(String text, Long scenarioId) {
        // PENDING formplugin/checkupchk/CheckUpChkReportPlugin.java:1071; formplugin/checkupchk/CheckUpChkReportPlugin.java:1072
    }

    public void setProperty(String text, Object value) {
        // PENDING formplugin/checkupchk/CheckUpChkReportPlugin.java:1079
    }

}
