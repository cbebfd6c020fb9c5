// Stand-in for the host platform: the filter panel of a report form; its search runs the report list's query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.report.ReportList;

public class ReportFilter extends Control {
    public ReportFilter() {
    }

    /** Searches: the report list of the page queries with the values of the filter panel. */
    public void search() {
        if (getView() == null) {
            return;
        }
        ReportList list = getView().getControl(kd.bos.report.plugin.AbstractReportFormPlugin.REPORT_LIST_KEY);
        if (list != null) {
            list.submitSearch();
        }
    }
}
