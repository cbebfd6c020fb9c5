package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrTable {
    private List<IntrRow> rows = new java.util.ArrayList<>();
    private List<IntrField> head;
    private Integer maxRow;

    public List<IntrRow> getRows() {
        return rows;
    }

    public List<IntrField> getHead() {
        return head;
    }

    public Integer getMaxRow() {
        return maxRow;
    }

    public IntrTable(List<IntrField> fileds, List<IntrRow> list) {
        // PENDING ctor formplugin/innertrade/report/AbstractIntrReportPlugin.java:1669
    }

}
