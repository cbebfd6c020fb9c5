package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;

public class ChkCheckReportListHelper {

    public static String appendNote(String arg0, String arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }

    public static void batchNoteReports(IFormView arg0, Object[] arg1, String arg2, long arg3, long arg4) {
        // TODO behaviour
    }

    public static void checkTemplateDistributionOrg(long arg0, long arg1, long arg2, long arg3, long arg4, long arg5, long arg6) {
        // TODO behaviour
    }

    public static void createListColumns(BeforeCreateListColumnsArgs arg0) {
        // TODO behaviour
    }

    public static void openBatchNoteView(CHKMultiTabReportProcessPlugin arg0, IFormView arg1, Object[] arg2) {
        // TODO behaviour
    }

    public static void openBatchNoteView(CheckUpChkReportPlugin arg0, IFormView arg1, Object[] arg2) {
        // TODO behaviour
    }

    public static void packageData(PackageDataEvent arg0) {
        // TODO behaviour
    }
}
