package kd.fi.bcm.business.innertrade.model;

import java.util.Map;

public class IntrRow {
    private int rowNumber;
    private Map<String, Object> data;

    public IntrRow(Map<String,Object> data, int i) {
        // data
        // i
    }

    public IntrRow(Map<String,Object> row) {
        // row
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setRowNumber(int index) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1357
    }

}
