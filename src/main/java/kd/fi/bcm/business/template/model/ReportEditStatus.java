package kd.fi.bcm.business.template.model;


public class ReportEditStatus {
    private Object allReportCount;

    public Object getAllReportCount() {
        return allReportCount;
    }

}
