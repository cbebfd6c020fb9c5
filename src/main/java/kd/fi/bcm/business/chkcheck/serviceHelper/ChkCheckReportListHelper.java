package kd.fi.bcm.business.chkcheck.serviceHelper;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;

public class ChkCheckReportListHelper {

    public static String appendNote(String savedNote, String newNote, boolean overwrite) {
        // Merges a new note into the saved one: overwrite replaces it (when there is a new note),
        // otherwise the new note goes on a new line after the old one.
        String old = savedNote == null ? "" : savedNote;
        String add = newNote == null ? "" : newNote;
        if (add.trim().isEmpty()) {
            return old;
        }
        if (overwrite || old.trim().isEmpty()) {
            return add;
        }
        return old + "\n" + add;
    }

    public static void batchNoteReports(IFormView view, Object[] reportIds, String note, long modelId, long orgId) {
        // Appends the note to every chosen check report (bcm_chkreport ids reportIds) of model modelId and saves them.
        if (reportIds == null || reportIds.length == 0 || note == null || note.trim().isEmpty()) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject[] reports = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                "bcm_chkreport", "id,note", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("id", "in", reportIds), new kd.bos.orm.query.QFilter("model", "=", modelId)});
        for (kd.bos.dataentity.entity.DynamicObject report : reports) {
            report.set("note", appendNote(report.getString("note"), note, false));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(reports);
        if (view != null) {
            view.showSuccessNotification(kd.bos.dataentity.resource.ResManager.loadKDString("批注成功。",
                    "ChkCheckReportListHelper_0", "fi-bcm-business"));
        }
    }

    public static void checkTemplateDistributionOrg(long modelId, long scenarioId, long yearId, long periodId, long orgId, long currencyId, long templateId) {
        // (model, scenario, year, period, org, currency, template): the template must be
        // distributed to the org (bcm_distributionentity) before its report can be opened.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("template", "=", templateId));
        filter.and(new kd.bos.orm.query.QFilter("entity", "=", orgId));
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bcm_distributionentity",
                new kd.bos.orm.query.QFilter[]{filter})) {
            throw new kd.bos.exception.KDBizException(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "该报表模板未分配给当前组织，无法定位。", "ChkCheckReportListHelper_1", "fi-bcm-business"));
        }
    }

    public static void createListColumns(BeforeCreateListColumnsArgs columnsArgs) {
        // The results of the two sides link to their cells (the lists' hyperLinkClick locates the
        // left side's cell for a column key starting with "l", else the right side's); the amounts
        // stand to the right.
        for (kd.bos.list.IListColumn column : columnsArgs.getListColumns()) {
            if (!(column instanceof kd.bos.list.ListColumn)) {
                continue;
            }
            kd.bos.list.ListColumn listColumn = (kd.bos.list.ListColumn) column;
            String key = listColumn.getListFieldKey();
            if ("leftresult".equals(key) || "rightresult".equals(key)) {
                listColumn.setHyperlink(true);
            }
            if (RESULT_AMOUNTS.contains(key)) {
                listColumn.setTextAlign("right");
            }
        }
    }

    /** The amount columns of a check report: the two sides, their difference and the allowed amount. */
    private static final java.util.List<String> RESULT_AMOUNTS = java.util.Arrays.asList("leftresult", "rightresult", "calcresultexpr",
            "chkformula.allowamount");

    public static void openBatchNoteView(CHKMultiTabReportProcessPlugin plugin, IFormView view, Object[] reportIds) {
        openBatchNoteDialog(plugin, view, reportIds);
    }

    public static void openBatchNoteView(CheckUpChkReportPlugin plugin, IFormView view, Object[] reportIds) {
        openBatchNoteDialog(plugin, view, reportIds);
    }

    public static void packageData(PackageDataEvent cellEvent) {
        // A result type is shown by its name (pass, fail, forced pass); the amounts with thousands
        // separators and without trailing zeros.
        if (!(cellEvent.getSource() instanceof kd.bos.entity.list.column.ColumnDesc) || cellEvent.getRowData() == null) {
            return;
        }
        String key = ((kd.bos.entity.list.column.ColumnDesc) cellEvent.getSource()).getKey();
        if ("chkresulttype".equals(key)) {
            String type = cellEvent.getRowData().getString("chkresulttype");
            for (kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum result : kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.values()) {
                if (String.valueOf(result.getIndex()).equals(type)) {
                    cellEvent.setFormatValue(result.getName());
                }
            }
        } else if (RESULT_AMOUNTS.contains(key) && cellEvent.getRowData().containsProperty(key)) {
            String amount = cellEvent.getRowData().getString(key);
            if (amount != null && !amount.isEmpty()) {
                cellEvent.setFormatValue(kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil.change2QuantileValueNoEndZero(amount));
            }
        }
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
