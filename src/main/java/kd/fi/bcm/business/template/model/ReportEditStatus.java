package kd.fi.bcm.business.template.model;

import java.io.Serializable;

/** Report counts of one template: all its reports and those committed (submitted or later). */
public class ReportEditStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private int allReportCount;

    private int commitReportCount;

    public int getAllReportCount() {
        return allReportCount;
    }

    public int getCommitReportCount() {
        return commitReportCount;
    }

    public void addReport(boolean committed) {
        allReportCount++;
        if (committed) {
            commitReportCount++;
        }
    }
}
