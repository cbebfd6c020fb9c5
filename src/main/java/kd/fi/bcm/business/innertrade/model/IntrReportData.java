package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;


public class IntrReportData {
    private Long reportId;
    private Long templateId;
    private String spreadJson;

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setActionUserId(long id) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1657
    }

    public void setModel(Pair<Long,String> pair) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1658
    }

    public void setEntity(Tuple<Long,String,String> tuple) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1662
    }

    public void setScenario(Pair<Long,String> pair) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1663
    }

    public void setYear(Pair<Long,String> pair) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1664
    }

    public void setPeriod(Pair<Long,String> pair) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1665
    }

    public void setCurrency(Pair<Long,String> pair) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1666
    }

    public void setSpreadManager(String text) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1668
    }

    public void setTable(IntrTable intrTable) {
        // PENDING formplugin/innertrade/report/AbstractIntrReportPlugin.java:1669
    }

}
