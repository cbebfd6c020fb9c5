package kd.fi.bcm.business.extdata.sql;


public class EDResultSet {
    private boolean fetchSize;
    private EDRow row;
    private EDResultSetMetaData metaData;

    public boolean getFetchSize() {
        return fetchSize;
    }

    public Object iteratorRows(Object value) {
        // PENDING formplugin/report/util/ExtDataMergeUtil.java:147
        return null;
    }

    public boolean next() {
        // PENDING formplugin/report/extreport/ExtReportModelHandle.java:327; formplugin/excel/action/ExcelLoadAction.java:478
        return false;
    }

    public EDRow getRow() {
        return row;
    }

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

}
