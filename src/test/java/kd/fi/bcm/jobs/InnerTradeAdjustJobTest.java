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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Inner-trade entries: a report's typed trade rows saved, completed and reported, entries generated on the processes
 * chosen on the process dialog (AbstractIntrReportPlugin, IntrAdjustProcessPlugin, AdjustRecordHelper), and the history
 * of the rows (IntrHistoryPlugin).
 */
public class InnerTradeAdjustJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * E02 sells to E03 (both under E01) for 100: the rows saved with the report, the report completed and reported,
     * the entries generated on the dialog's processes (its EJE kinds and ADJ, CADJ, CCADJ) by the template's setting
     * of the business type Sale under EIT: E02 debits 2202 by the amount against E03, the balance credits 1122; the
     * history lists the row as generated.
     */
    @Test
    public void entriesGeneratedFromTheReportsRows() {
        long modelId = reportedReport(true);
        AbstractFormView dialog = host.run("item toolbarap btn_genadjust");
        assertEquals("bcm_intradjustprocess", dialog.getFormShowParameter().getFormId());
        assertEquals("{ADJ=true, CADJ=true, CCADJ=true, ECF=true, EICA=true, EIT=true, EOE=true, EOther=true}",
                new java.util.TreeMap<>(checked(dialog)).toString());
        host.run("click btnok", "use bcm_intrcslreport");
        assertTrue(host.printed(), host.messages().contains("[success] 生成分录成功，共1张。"));
        DynamicObject entry = QueryServiceHelper.queryOne("bcm_rptadjust", "id,process,entity.number,description",
                new QFilter("model", "=", modelId).toArray());
        assertEquals("EIT E01 E02->E03", entry.getString("process") + " " + entry.getString("entity.number") + " " + entry.getString("description"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "entity.number,internalcompany,account.number,debit,credit",
                new QFilter("adjust", "=", entry.getLong("id")).toArray(), "seq")) {
            String counterparty = QueryServiceHelper.queryOne("bcm_icmembertree", "number", new QFilter("id", "=", row.getLong("internalcompany")).toArray())
                    .getString("number");
            rows.add(row.getString("entity.number") + " " + counterparty + " " + row.getString("account.number") + " "
                    + row.getBigDecimal("debit").stripTrailingZeros().toPlainString() + "/" + row.getBigDecimal("credit").stripTrailingZeros().toPlainString());
        }
        assertEquals("[E02 E03 2202 100/0, E03 E02 1122 0/100]", rows.toString());
        AbstractFormView history = host.run("spread report selectedSpread sel=2,0 sels=2,0,1,4", "item toolbarap btn_linkhistory", "print");
        assertEquals(host.printed(), "bcm_intrhistory", history.getFormShowParameter().getFormId());
        assertTrue(host.printed(), host.printed().contains("1 rows shown of 1"));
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
     * reported; with the template's entry setting of Sale under EIT when asked; the model's id.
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
        host.run("use bcm_apphome", "open bcm_intrreportlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", modelId, "MRPT"),
                "f7 year " + member("bcm_fymembertree", modelId, "FY2026"), "f7 period " + member("bcm_periodmembertree", modelId, "M_M01"),
                "f7 currency " + member("bcm_currencymembertree", modelId, "DC"), "f7 cslscheme " + member("bcm_cslscheme", modelId, "VE01"),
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
     * (The entry setting page of the template is not driven here: its rows' member pickers are single-member pickers.)
     * The template's entry setting of the business type Sale under EIT, saved as its page saves it: the seller debits
     * 2202 by the amount against the buyer, the buyer's balance row on 1122 against the seller.
     */
    private static void saveSetting(long modelId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number", new QFilter("model", "=", modelId).toArray());
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("bcm_adjsetting");
        setting.set("model", modelId);
        setting.set("templateid", template.getLong("id"));
        setting.set("number", "S01");
        setting.set("name", "Sale");
        setting.set("businesstype", "Sale");
        setting.set("status", "1");
        setting.set("process", BusinessDataServiceHelper.loadSingle(member("bcm_processmembertree", modelId, "EIT"), "bcm_processmembertree"));
        String amount = String.valueOf(member("bcm_structofextend", modelId, "INTR_AMT"));
        String[][] rows = { { "2202", "1", "2", amount, null }, { "1122", "2", "1", null, "Bn()" } };
        for (String[] row : rows) {
            DynamicObject entry = setting.getDynamicObjectCollection("entryentity").addNew();
            entry.set("account", BusinessDataServiceHelper.loadSingle(member("bcm_accountmembertree", modelId, row[0]), "bcm_accountmembertree"));
            entry.set("entity", row[1]);
            entry.set("opcompany", row[2]);
            entry.set("debit", row[3]);
            entry.set("credit", row[4]);
        }
        SaveServiceHelper.save(new DynamicObject[] { setting });
    }

    /**
     * The organisation E01 under the Entity root of a legal org view of its own, made in the dimension manager with the
     * platform currency CNY, which the manager's system import brings into the model first, E02 and E03 under it (inner
     * companies, so each has its intercompany member), and the accounts 1122 and 2202; E01's id.
     */
    private long newOrg(long modelId) {
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 0", "click btnok", "close", "close", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01",
                "set name VE01", "set islegalorgview true", "op save", "close", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01",
                "item toolbarap baritemaddsub", "set number E01", "set name Org1", "set isindependentorg true",
                "set currency " + QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", "CNY").toArray()).getLong("id"),
                "op save", "close", "node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E02", "set name Org2",
                "set isinnerorg true", "op save", "close", "node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E03",
                "set name Org3", "set isinnerorg true", "op save", "close");
        for (String account : new String[] { "1122", "2202" }) {
            host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account, "set name A" + account,
                    "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        return member("bcm_entitymembertree", modelId, "E01");
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) })
                .getLong("id");
    }
}
