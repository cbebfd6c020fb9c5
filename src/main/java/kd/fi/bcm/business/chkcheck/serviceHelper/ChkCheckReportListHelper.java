package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;

public class ChkCheckReportListHelper {

    public static String appendNote(String arg0, String arg1, boolean arg2) {
        // Merges a new note into the saved one: overwrite replaces it (when there is a new note),
        // otherwise the new note goes on a new line after the old one.
        String old = arg0 == null ? "" : arg0;
        String add = arg1 == null ? "" : arg1;
        if (add.trim().isEmpty()) {
            return old;
        }
        if (arg2 || old.trim().isEmpty()) {
            return add;
        }
        return old + "\n" + add;
    }

    public static void batchNoteReports(IFormView arg0, Object[] arg1, String arg2, long arg3, long arg4) {
        // Appends the note to every chosen check report (bcm_chkreport ids arg1) of model arg3 and saves them.
        if (arg1 == null || arg1.length == 0 || arg2 == null || arg2.trim().isEmpty()) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] reports = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                "bcm_chkreport", "id,note", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("id", "in", arg1), new kd.bos.orm.query.QFilter("model", "=", arg3)});
        for (kd.bos.dataentity.entity.DynamicObject report : reports) {
            report.set("note", appendNote(report.getString("note"), arg2, false));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(reports);
        if (arg0 != null) {
            arg0.showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("批注成功。",
                    "ChkCheckReportListHelper_0", "fi-bcm-business"));
        }
    }

    public static void checkTemplateDistributionOrg(long arg0, long arg1, long arg2, long arg3, long arg4, long arg5, long arg6) {
        // (model, scenario, year, period, org, currency, template): the template must be
        // distributed to the org (bcm_distributionentity) before its report can be opened.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", arg0);
        filter.and(new kd.bos.orm.query.QFilter("template", "=", arg6));
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", arg4));
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bcm_distributionentity",
                new kd.bos.orm.query.QFilter[]{filter})) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "该报表模板未分配给当前组织，无法定位。", "ChkCheckReportListHelper_1", "fi-bcm-business"));
        }
    }

    public static void createListColumns(BeforeCreateListColumnsArgs arg0) {
        // TODO behaviour
    }

    public static void openBatchNoteView(CHKMultiTabReportProcessPlugin arg0, IFormView arg1, Object[] arg2) {
        openBatchNoteDialog(arg0, arg1, arg2);
    }

    public static void openBatchNoteView(CheckUpChkReportPlugin arg0, IFormView arg1, Object[] arg2) {
        openBatchNoteDialog(arg0, arg1, arg2);
    }

    public static void packageData(PackageDataEvent arg0) {
        // TODO behaviour
    }

    /**
     * Opens the modal note dialog for the chosen check reports; their ids wait in the page cache
     * under "batchNoteIds", and the plugin's "btn_batchnote" close callback saves the note.
     */
    private static void openBatchNoteDialog(Object plugin, IFormView view, Object[] ids) {
        view.getPageCache().put("batchNoteIds", kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(ids));
        kd.bos.form.FormShowParameter showParameter = new kd.bos.form.FormShowParameter();
        showParameter.setFormId("bcm_chkforcepassnote");
        showParameter.setCaption(kd.bos.dataentity.resource.ResManager.loadKDString("批量批注",
                "ChkCheckReportListHelper_2", "fi-bcm-business"));
        showParameter.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, "btn_batchnote"));
        showParameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        view.showForm(showParameter);
    }
}
