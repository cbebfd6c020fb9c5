package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inner-trade entries: a report's typed trade rows saved, completed and reported, entries generated on the processes
 * chosen on the process dialog (AbstractIntrReportPlugin, IntrAdjustProcessPlugin, AdjustRecordHelper), and the history
 * of the rows (IntrHistoryPlugin).
 */
public class InnerTradeAdjustJobTest {
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * E02 sells to E03 (both under E01) for 100: the rows saved with the report, the report completed and reported,
     * the entries generated on the dialog's processes (EJE, a leaf, and ADJ, CADJ, CCADJ) by the template's setting
     * of the business type Sale under EJE: E02 debits 2202 by the amount against E03, the balance credits 1122, each row's sum in its
     * account's direction (debit less credit on these debit-side accounts); the history lists the row as generated.
     */
    @Test
    public void entriesGeneratedFromTheReportsRows() {
        long modelId = reportedReport(true);
        AbstractFormView dialog = host.run("item toolbarap btn_genadjust");
        assertEquals("bcm_intradjustprocess", dialog.getFormShowParameter().getFormId());
        assertEquals("{ADJ=true, CADJ=true, CCADJ=true, EJE=true}",
                new java.util.TreeMap<>(checked(dialog)).toString());
        host.run("click btnok", "use bcm_intrcslreport");
        assertTrue(host.printed(), host.messages().contains("[success] 生成分录成功，共1张。"));
        DynamicObject entry = QueryServiceHelper.queryOne("bcm_rptadjust", "id,process,entity.number,description",
                new QFilter("model", "=", modelId).toArray());
        assertEquals("EJE E01 E02->E03", entry.getString("process") + " " + entry.getString("entity.number") + " " + entry.getString("description"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "entity.number,internalcompany,account.number,debit,credit,summoney",
                new QFilter("adjust", "=", entry.getLong("id")).toArray(), "seq")) {
            String counterparty = QueryServiceHelper.queryOne("bcm_icmembertree", "number", new QFilter("id", "=", row.getLong("internalcompany")).toArray())
                    .getString("number");
            rows.add(row.getString("entity.number") + " " + counterparty + " " + row.getString("account.number") + " "
                    + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("credit").stripTrailingZeros().toPlainString()
                    + "=" + row.getBigDecimal("summoney").stripTrailingZeros().toPlainString());
        }
        assertEquals("[E02 E03 2202 100/0=100, E03 E02 1122 0/100=-100]", rows.toString());
        AbstractFormView history = host.run("spread report selectedSpread sel=2,0 sels=2,0,1,4", "item toolbarap btn_linkhistory", "print");
        assertEquals(host.printed(), "bcm_intrhistory", history.getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.printed().contains("1 rows shown of 1"));
    }

    /**
     * Generated again once S01 is of another business type (Buy, picked on its page from the setting list), no entry is
     * left: the one generated before goes, and the history no longer lists the report's row as generated.
     */
    @Test
    public void generationLeavingNoEntryTakesTheRowOffTheHistory() {
        long modelId = reportedReport(true);
        host.run("item toolbarap btn_genadjust", "click btnok", "use bcm_intrcslreport");
        assertTrue(host.printed(), host.messages().contains("[success] 生成分录成功，共1张。"));
        long setting = QueryServiceHelper.queryOne("bcm_adjsetting", "id", new QFilter("model", "=", modelId).toArray()).getLong("id");
        host.run("use bcm_papertemplateedit", "item toolbarap btn_entryset", "use bcm_adjsettinglist", "node adjsettingtree " + setting, "use bcm_adjsetting",
                "set businesstype Buy", "use bcm_adjsettinglist", "item toolbarap btn_save", "close", "use bcm_intrcslreport", "item toolbarap btn_genadjust",
                "click btnok", "use bcm_intrcslreport");
        assertTrue(host.printed(), host.messages().contains("[error] 交易数据没有可生成的分录，未生成分录。"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("model", "=", modelId).toArray()).size());
        host.run("spread report selectedSpread sel=2,0 sels=2,0,1,4", "item toolbarap btn_linkhistory", "print");
        assertTrue(host.printed(), host.printed().contains("0 rows shown of 0"));
    }

    /** Generating on processes that the template has no entry setting for makes no entry and says so. */
    @Test
    public void processesWithoutSettingsGenerateNothing() {
        long modelId = reportedReport(false);
        host.run("item toolbarap btn_genadjust", "click btnok", "use bcm_intrcslreport");
        assertTrue(host.printed(), host.messages().contains("[error] 所选过程没有分录设置，未生成分录。"));
        assertEquals(0, QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * The formula calculation of the saved report (btn_caculate) lays the typed row out again as the merge reads it:
     * the seller and buyer as their members, the amount as a number (IntrMergeHelper.caculateData).
     */
    @Test
    public void calculationLaysOutTheRowsAsMerged() {
        savedReport(false);
        AbstractFormView report = host.run("item toolbarap btn_caculate");
        assertTrue(host.printed(), report.getMessages().contains("[success] 操作成功。"));
        kd.fi.bcm.spread.domain.view.Sheet sheet = ((kd.fi.bcm.formplugin.innertrade.report.AbstractIntrReportPlugin) report.getPlugins().get(0))
                .getSpreadModel().getBook().getSheet(0);
        assertEquals("E02 E03 Sale 100", sheet.getCell(2, 0).getUserObject("number") + " " + sheet.getCell(2, 1).getUserObject("number") + " "
                + sheet.getCell(2, 2).getValue() + " " + sheet.getCell(2, 3).getValue());
    }

    private static java.util.Map<String, Object> checked(AbstractFormView dialog) {
        java.util.Map<String, Object> checked = new java.util.HashMap<>();
        for (String process : new String[] { "ADJ", "CADJ", "CCADJ", "EJE", "EIT", "EICA", "EOE", "ECF", "EOther", "IRpt" }) {
            if (dialog.getModel().getDataEntity().getDataEntityType().getProperty(process) != null) {
                checked.put(process, dialog.getModel().getValue(process));
            }
        }
        return checked;
    }

    /**
     * The report of InnerTradeJobTest's template on E01 with the row E02 -> E03, Sale, 100 typed, saved, completed and
     * reported; with the template's entry setting of Sale under EJE when asked; the model's id.
     */
    private long reportedReport(boolean withSetting) {
        long modelId = savedReport(withSetting);
        host.run("item toolbarap btn_complete", "item toolbarap btn_commit");
        assertTrue(host.printed(), host.messages().contains("[success] 操作成功。"));
        return modelId;
    }

    /** The report with the row E02 -> E03, Sale, 100 typed and saved (see reportedReport); the model's id. */
    private long savedReport(boolean withSetting) {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long org = newOrg(modelId);
        InnerTradeJobTest.newTemplate(host, modelId, InnerTradeJobTest.tradeDataModel(host, modelId));
        if (withSetting) {
            saveSetting(modelId);
        }
        host.run("use bcm_papertemplatelist", "item toolbarap btn_assign", "node temcatalogtree Intr", "newrow dentity", "set entity " + org + " 0",
                "set oid " + org + " 0", "set rangevalue 10 0", "set pid \"\" 0", "row dentity 0", "item toolbarap btn_assign");
        host.run("use bcm_apphome", "open bcm_intrreportlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + member("bcm_fymembertree", modelId, "FY2026"), "f7 period " + member("bcm_periodmembertree", modelId, "M_M01"),
                "f7 currency " + member("bcm_currencymembertree", modelId, "CNY"), "f7 cslscheme " + member("bcm_cslscheme", modelId, "VE01"),
                "node treeview_entity " + org, "link templatenumber 0 entryentity");
        // the report's tab is chosen, as the client does for the tab the page activates, and the client hands the sheet
        // back for the page's silent sync
        String sheet = "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}";
        host.run("tab reporttab " + ((Tab) host.current().getControl("reporttab")).getCurrentTab(), sheet);
        host.run("spread report updateCellValue cell=2,0,E02", "spread report updateCellValue cell=2,1,E03",
                "spread report updateCellValue cell=2,2,Sale", "spread report updateCellValue cell=2,3,100", "item toolbarap btn_save", sheet);
        assertEquals(host.printed(), "[]", JobHost.errors(host.current()).toString());
        return modelId;
    }

    /**
     * The template's entry setting S01 of the business type Sale under EJE, made on the entry setting page that the
     * template editor opens (btn_entryset: the setting list, its new page): the seller debits 2202 by the template's
     * amount field against the buyer, the buyer's balance row credits 1122 against the seller, each row's account,
     * audit trail and change type picked on its member picker; saved from the list and enabled there.
     */
    private void saveSetting(long modelId) {
        String amount = String.valueOf(member("bcm_structofextend", modelId, "INTR_AMT"));
        settingPage(new String[][] { { "2202", "1", "2", "debit", amount }, { "1122", "2", "1", "credit", "Bn()" } });
        host.run("use bcm_adjsettinglist", "item toolbarap btn_enable", "use bcm_adjsettinglist");
        assertTrue(host.printed(), host.messages().contains("[success] 启用成功。"));
    }

    /**
     * A setting whose rows both take the amount, without the balancing row (Bn()) the page asks for exactly one of, is
     * refused by the page's save and not kept.
     */
    @Test
    public void settingWithoutBalancingRowIsRefused() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        newOrg(modelId);
        InnerTradeJobTest.newTemplate(host, modelId, InnerTradeJobTest.tradeDataModel(host, modelId));
        String amount = String.valueOf(member("bcm_structofextend", modelId, "INTR_AMT"));
        settingPage(new String[][] { { "2202", "1", "2", "debit", amount }, { "1122", "2", "1", "credit", amount } });
        assertTrue(host.printed(), host.messages().contains("[error] 请设置一行平衡数分录明细。"));
        assertEquals(0, QueryServiceHelper.query("bcm_adjsetting", "id", new QFilter("model", "=", modelId).toArray()).size());
    }

    /**
     * The setting list's btn_import opens the host's import page on bcm_adjsetting_import (AdjSettingBatchImportPlugin, run by the
     * import page, no page of its own): a sheet whose rows have no status, or one neither 1 nor 0, is refused row by row.
     */
    @Test
    public void settingImportRefusesRowsWithoutAValidStatus() throws java.io.IOException {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        InnerTradeJobTest.newTemplate(host, modelId, InnerTradeJobTest.tradeDataModel(host, modelId));
        java.io.File sheet = JobHost.workbook(folder.newFile("adjsetting.xlsx"), new String[] { "number", "name", "status" },
                new String[] { "AS01", "Setting", "" }, new String[] { "AS02", "Setting2", "9" });
        AbstractFormView start = host.run("use bcm_papertemplateedit", "item toolbarap btn_entryset", "use bcm_adjsettinglist", "item toolbarap btn_import");
        assertEquals(host.printed(), "bos_importstart bcm_adjsetting_import", start.getFormId() + " " + start.getFormShowParameter().getCustomParam("BillFormId"));
        host.run("upload " + sheet, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("状态字段不能为空。") && host.printed().contains("状态字段填写错误。"));
    }

    /**
     * The list's export of S01 imported back (AdjSettingBatchImportPlugin): on a model with data sorts and rules whose business
     * type INTR_001 is an enum field (Sale, Rent), the setting S01 made on its page (each row's data sort and rule picked too) and
     * enabled is exported; imported as new it is refused, as an override its rows are saved again.
     */
    @Test
    public void settingExportImportedBackAsAnOverrideSavesItsRows() throws java.io.IOException {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close", "open bcm_modellist", "item toolbarap tblnew",
                "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true", "set isspptdatasort true", "set isspptmultrule true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        newOrg(modelId);
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number CT01", "set name Flow", "op save", "close", "close", "use bcm_apphome");
        InnerTradeJobTest.newTemplate(host, modelId, InvestTemplateJobTest.extendedModel(host, modelId, "2", "DM01", "InternalCompany",
                new String[] { "INTR_001", "业务类型", "6", "Sale", "Rent" }, new String[] { "INTR_AMT", "金额", "1" }));
        host.run("use bcm_papertemplateedit", "item toolbarap btn_entryset", "use bcm_adjsettinglist", "item toolbarap btn_addnew", "use bcm_adjsetting",
                "set number S01", "set name Sale", "set businesstype Sale", "set journaltype \"0\"", "set islinkage \"0\"");
        String[][] rows = { { "2202", "1", "2", "debit", String.valueOf(member("bcm_structofextend", modelId, "INTR_AMT")) }, { "1122", "2", "1", "credit", "Bn()" } };
        for (int i = 0; i < rows.length; i++) {
            host.run("newrow entryentity", "row entryentity " + i);
            pick("account", rows[i][0]);
            pick("audittrail", "ATEJE");
            pick("changetype", "CT01");
            pick("datasort", "Actual");
            pick("multigaap", "PRCGAAP");
            host.run("set entity \"" + rows[i][1] + "\" " + i, "set opcompany \"" + rows[i][2] + "\" " + i, "set " + rows[i][3] + " \"" + rows[i][4] + "\" " + i);
        }
        java.io.File sheet = folder.newFile("S01.xlsx");
        host.run("use bcm_adjsettinglist", "item toolbarap btn_save", "use bcm_adjsettinglist", "item toolbarap btn_enable", "use bcm_adjsettinglist", "item toolbarap btn_export", "select 0", "click btnok",
                "use bcm_adjsettinglist", "download " + sheet, "item toolbarap btn_import", "upload " + sheet, "click btnok", "use bcm_adjsettinglist",
                "item toolbarap btn_import", "set importtype override", "upload " + sheet, "click btnok");
        assertTrue(host.printed(), host.printed().contains("1 read, 1 failed: {0=[导入的模板编码已存在，新增数据失败。]}")
                && host.printed().contains("1 read, 0 failed"));
        List<String> saved = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_adjsetting", "businesstype,entryentity.account.number,entryentity.datasort.number,entryentity.credit",
                new QFilter("model", "=", modelId).toArray(), "entryentity.seq")) {
            saved.add(row.getString("businesstype") + " " + row.getString("entryentity.account.number") + " " + row.getString("entryentity.datasort.number")
                    + " " + row.getString("entryentity.credit"));
        }
        assertEquals("[Sale 2202 Actual null, Sale 1122 Actual Bn()]", saved.toString());
    }

    /**
     * The saved template's entry setting list opened from its editor, a new setting S01 (Sale, process EJE picked) with
     * the rows (account, organisation and counterparty side 1 seller / 2 buyer, debit or credit, its amount field or
     * Bn()), each row's account, audit trail ATEJE and change type picked on its member picker; saved from the list.
     */
    private void settingPage(String[][] rows) {
        host.run("use bcm_papertemplateedit", "item toolbarap btn_entryset", "use bcm_adjsettinglist", "item toolbarap btn_addnew",
                "use bcm_adjsetting", "set number S01", "set name Sale", "set businesstype Sale");
        pick("process", "EJE");
        for (int i = 0; i < rows.length; i++) {
            host.run("newrow entryentity", "row entryentity " + i);
            pick("account", rows[i][0]);
            pick("audittrail", "ATEJE");
            pick("changetype", "ChangeType");
            host.run("set entity \"" + rows[i][1] + "\" " + i, "set opcompany \"" + rows[i][2] + "\" " + i,
                    "set " + rows[i][3] + " \"" + rows[i][4] + "\" " + i);
        }
        host.run("use bcm_adjsettinglist", "item toolbarap btn_save", "use bcm_adjsettinglist");
    }

    /** Picks the member of the number on the member picker of the setting page's field, back on the page. */
    private void pick(String field, String number) {
        kd.bos.form.IFormView picker = host.run("f7 " + field);
        int row = 0;
        while (!number.equals(picker.getModel().getValue("number", row))) {
            row++;
        }
        host.run("row treeentryentity " + row, "click btnok", "use bcm_adjsetting");
    }

    /**
     * The organisation E01 under the Entity root of a legal org view of its own, made in the dimension manager with the
     * platform currency CNY, which the manager's system import brings into the model first, E02 and E03 under it (inner
     * companies, so each has its intercompany member), the accounts 1122 and 2202 (offset accounts, which the entry
     * setting's account picker offers) and the audit trail ATEJE of entry adjustments (data source 3, which its audit
     * trail picker offers); E01's id.
     */
    private long newOrg(long modelId) {
        InnerTradeJobTest.legalOrg(host, modelId);
        host.run("node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2",
                "set isinnerorg true", "op save", "close", "node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E03",
                "set name Org3", "set isinnerorg true", "op save", "close");
        for (String account : new String[] { "1122", "2202" }) {
            host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account, "set name A" + account,
                    "set isaccountoffset true", "op save", "close");
        }
        host.run("node treeviewap 审计线索(AT)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ATEJE", "set name Elim",
                "set datasource \"3\"", "op save", "close");
        host.run("close", "use bcm_apphome");
        host.enableOrgView(modelId, member("bcm_cslscheme", modelId, "VE01")); // the report list's view picker offers enabled views
        return member("bcm_entitymembertree", modelId, "E01");
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) })
                .getLong("id");
    }
}
