/*
 * Holds a form id and the report query parameters as a single String, so any structure inside that
 * string is encoded and parsed by callers.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class LinkQueryParam {

    private String formId;

    private String reportQueryParam;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(String reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
