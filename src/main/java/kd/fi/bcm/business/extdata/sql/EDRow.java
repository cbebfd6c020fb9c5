package kd.fi.bcm.business.extdata.sql;


public class EDRow {
    private String spkId;
    private Object pkId;

    public String getSpkId() {
        return spkId;
    }

    public Object getOriginalValue(String colNum) {
        // PENDING formplugin/report/extreport/ExtReportModelHandle.java:428
        return null;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getString(String key) {
        // PENDING formplugin/report/extreport/ExtReportModelHandle.java:489
        return null;
    }

}
