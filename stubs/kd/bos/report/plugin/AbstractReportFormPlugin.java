// Stand-in for the host platform: base of report form plug-ins; the report asks them before and after each query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public static final String REPORT_LIST_KEY = "reportlistap";

    /** The query of the report list, as the last search left it. */
    public ReportQueryParam getQueryParam() {
        ReportList list = getControl(REPORT_LIST_KEY);
        return list == null ? new ReportQueryParam() : list.getQueryParam();
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }

    /** A saved filter scheme of the report was loaded; plug-ins fill the filter fields it does not hold. */
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
