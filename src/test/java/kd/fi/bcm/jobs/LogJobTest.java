package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Logs: the operation log list of the application (BcmLogOperactionListPlugin), the function permission log (FunctionPermLogListPlugin). */
public class LogJobTest {
    private final JobHost host = new JobHost().signIn();
    @org.junit.Rule
    public final org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The audit log (bcm_auditlog, BcmAuditLogListPlugin) of the cells imported on the model list: its Account field opens the
     * member picker (bcm_multiplememberf7__inh, AuditLogMultipleMemberF7Plugin); with 6401 picked the log lists that account's
     * cell, with 6001 and 6401 both; the picker left by its close button keeps what was picked; a query without a model is refused.
     */
    @Test
    public void auditLogListsTheCellsOfTheAccountsPicked() throws java.io.IOException {
        // a model of its own number, so its cube's history of writes holds this test's cells only
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber AL01", "set number AL01", "set name Audit", "set isdetailtomonth true",
                "op save", "close", "close");
        long modelId = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model", "id", new kd.bos.orm.query.QFilter("shownumber", "=", "AL01")
                .toArray()).getLong("id");
        InnerTradeJobTest.legalOrg(host, modelId);
        for (String account : new String[] { "6001", "6401" }) {
            host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + account, "set name A" + account,
                    "op save", "close");
        }
        String row = ";M_M01;FY2026;Scenario;EC;IRpt;EntityInput;ICNone;ChangeType;Actual;MultiGAAP;DataType;";
        ModelConfigJobTest.importCells(host, folder.getRoot(), "E01;6001" + row + "100\nE01;6401" + row + "40");
        host.run("close", "use bcm_apphome", "open bcm_logsetting model=" + modelId, "set isopenauditlog true", "item toolbarap save", "close");
        String revenue = member("bcm_accountmembertree", modelId, "6001");
        String cost = member("bcm_accountmembertree", modelId, "6401");

        AbstractFormView picker = host.run("open bcm_auditlog", "set model " + modelId, "click bcm_accountmembertree_account_2");
        assertEquals("bcm_multiplememberf7__inh", picker.getFormId());
        AbstractFormView log = host.run("node membertreeap " + cost, "click addoneb", "click btnok", "use bcm_auditlog", "item toolbarap baritemrefresh");
        assertEquals(host.printed(), "A6401 [6401 40]", log.getModel().getValue("bcm_accountmembertree_account_2") + " " + cells(log));
        host.run("click bcm_accountmembertree_account_2", "node membertreeap " + revenue, "click addoneb", "click btnok", "use bcm_auditlog",
                "item toolbarap baritemrefresh");
        assertEquals(host.printed(), "A6401,A6001 [6001 100, 6401 40]", log.getModel().getValue("bcm_accountmembertree_account_2") + " " + cells(log));
        host.run("click bcm_accountmembertree_account_2", "node membertreeap " + member("bcm_accountmembertree", modelId, "Account"),
                "click addoneb", "click btnclose", "use bcm_auditlog");
        assertEquals(host.printed(), "A6401,A6001", log.getModel().getValue("bcm_accountmembertree_account_2"));
        host.run("set model null", "item toolbarap baritemrefresh");
        assertEquals(host.printed(), "[tip] 请选择体系。", log.getMessages().get(log.getMessages().size() - 1));
    }

    /** The account numbers and amounts of the audit log's rows, by number. */
    private static List<String> cells(AbstractFormView log) {
        List<String> cells = new ArrayList<>();
        for (DynamicObject row : log.getModel().getEntryEntity("entryentity")) {
            cells.add(row.getDynamicObject("account").getString("number") + " " + row.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        java.util.Collections.sort(cells);
        return cells;
    }

    private static String member(String entity, long modelId, String number) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", number) }).getString("id");
    }

    /**
     * The list shows the operation log rows of the consolidation app: the role page's save and disable.
     */
    @Test
    public void operationLogListShowsTheAppsRowsOnly() {
        host.run("open bcm_perm_role appId=cm", "set number RV7", "set name Reviewer", "op save", "op disable", "close");

        AbstractFormView page = host.run("list bos_log_operation bos_log_operation_web");

        assertEquals("[]", JobHost.errors(page).toString());
        assertEquals(host.printed(), "[保存 “RV7 Reviewer,”保存成功。, 禁用 “RV7 Reviewer,”禁用成功。]", logs(page).toString());
    }

    /**
     * The audit log middle page (bcm_log_operation_v2, BcmLogHbOperactionListPlugin; the app's menu opens it) lists the app's rows;
     * its bar_next opens the same list as the platform's list (bos_list) of its number; the host log form's second list the same.
     */
    @Test
    public void auditLogPageListsTheAppsRowsAndOpensTheFullList() {
        host.run("open bcm_perm_role appId=cm", "set number RV7", "set name Reviewer", "op save", "op disable", "close");
        AbstractFormView page = host.run("open bcm_log_operation_v2");
        AbstractFormView full = host.run("item toolbarap bar_next");
        assertEquals(host.printed(), "bos_list bcm_log_operation_v2", full.getFormId() + " " + ((kd.bos.list.ListShowParameter) full.getFormShowParameter()).getBillFormId());
        // the host log form's second list (bos_log_operation_web_v2, BcmLogOperactionListPluginV2), as the app's menu shows it
        AbstractFormView second = host.run("use bcm_apphome", "list bos_log_operation bos_log_operation_web_v2");
        for (AbstractFormView list : new AbstractFormView[] { page, full, second }) {
            assertEquals(host.printed(), "[保存 “RV7 Reviewer,”保存成功。, 禁用 “RV7 Reviewer,”禁用成功。]", logs(list).toString());
        }
    }

    /** The operation and description of each operation log row a list shows. */
    private static List<String> logs(AbstractFormView list) {
        List<String> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bos_log_operation");
            shown.add(log.getString("opname") + " " + log.getString("opdescription"));
        }
        return shown;
    }

    /**
     * The function permission log shows, for the model chosen, the rows of roles (of no model) that the role page (RoleEditPlugin)
     * put out of and back into use, of this app only.
     */
    @Test
    public void functionPermissionLogShowsTheRoleRowsOfTheApp() {
        long model = MyTaskJobTest.model(host);
        host.run("open bcm_perm_role appId=cm", "set number RV7", "set name Reviewer", "op save", "op disable", "op enable", "close");
        host.run("open bcm_perm_role appId=bcm", "set number RV8", "set name Other", "op save", "op disable", "close");

        AbstractFormView page = host.run("open bcm_functionperm_log appId=cm", "set model " + model);

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        List<String> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bcm_functionpermlog");
            shown.add(log.getLong("modelid") + " " + log.getString("appnumber"));
        }
        assertEquals(host.printed(), "[17299999999 cm, 17299999999 cm]", shown.toString());
    }

    /**
     * The data permission log (bcm_dataperm_log, DataPermLogListPlugin) of the model exports its rows (全部导出成功): the two
     * permission classes made on the class page, then only the row picked.
     */
    @Test
    public void dataPermissionLogExportsAllRowsOrThePicked() throws java.io.IOException, InterruptedException {
        long model = host.newModel();
        for (String number : new String[] { "PQ1", "PQ2" }) {
            host.run("use bcm_apphome", "open bcm_permissionclass model=" + model, "set number " + number, "set name " + number, "click confirm");
            Thread.sleep(2); // the list shows the newest first: the two logs get different times
        }
        java.io.File all = folder.newFile("all.xlsx");
        java.io.File picked = folder.newFile("picked.xlsx");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_dataperm_log", "set model " + model, "item toolbarap btn_export", "download " + all,
                "select 1", "item toolbarap btn_export", "download " + picked);

        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals(host.printed(), "[新增权限类 PQ1, 新增权限类 PQ2] [新增权限类 PQ1]", PermJobTest.sheetRows(all, "operate", "permclassnumber")
                + " " + PermJobTest.sheetRows(picked, "operate", "permclassnumber"));
    }

    /** Exporting the function permission log before a model is chosen is refused. */
    @Test
    public void functionPermissionLogExportNeedsAModel() {
        AbstractFormView page = host.run("open bcm_functionperm_log", "item toolbarap btn_export");
        assertEquals(host.printed(), "[[error] 请选择体系。]", JobHost.errors(page).toString());
    }

}
