package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.GetDimensionServerPlugin;

/** Dimension and member maintenance. */
public class DimensionJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The "new dimension" dialog (bcm_newdim, NewDimPlugin) hands the chosen kind to the dimension list. */
    @Test
    public void newDimensionDialogReturnsTheChosenKind() {
        AbstractFormView dialog = host.run("open bcm_newdim", "set dimchoice 1", "click btnok");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertTrue(host.printed(), dialog.isClosed());
        assertEquals("1", String.valueOf(dialog.getReturnData()));
    }

    /**
     * A list shown by its entity alone opens the list registered over the entity, else the platform's standard list of it: the
     * intercompany members of a model made through its form are listed there, not on their edit page (InterCompanyMemberEdit).
     */
    @Test
    public void entityWithoutAListOfItsOwnIsListedOnTheStandardList() {
        host.newModel();
        AbstractFormView list = host.run("list bcm_icmembertree");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());
        List<String> numbers = new ArrayList<>();
        ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> numbers.add(row.getNumber()));
        assertEquals(host.printed(), "bos_list [InternalCompany, ICTotal, ICEntity, ICNone]", list.getFormId() + " " + numbers);
        assertEquals("bcm_dimensionorgview", host.run("use bcm_apphome", "list bcm_entitymembertree").getFormId());
    }

    /** The entity member list (EntityMemberList) shows only the members of the consolidation scheme it is opened for. */
    @Test
    public void entityMemberListShowsTheMembersOfOneScheme() {
        DynamicObject schemeA = save("bcm_cslscheme", "CSA", null);
        DynamicObject schemeB = save("bcm_cslscheme", "CSB", null);
        save("bcm_entitymembertree", "E1", schemeA);
        save("bcm_entitymembertree", "E2", schemeB);
        save("bcm_entitymembertree", "E3", schemeA);

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("bcm_entitymembertree");
        list.setFormId("bcm_entitymemberlist");
        list.setCustomParam("cslscheme", schemeA.getPkValue());
        host.current().showForm(list);
        AbstractFormView page = (AbstractFormView) kd.bos.mvc.SessionManager.getCurrent().getViews()
                .get(kd.bos.mvc.SessionManager.getCurrent().getViews().size() - 1);

        assertEquals("[]", JobHost.errors(page).toString());
        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getNumber());
        }
        assertEquals(page.getMessages().toString(), "[E1, E3]", shown.toString());
    }

    /**
     * Opened for a period of a model (modelId, yearNum, periodId), the member list reads through its provider
     * (EntityMemberF7ListDataProvider), which shows a number that shared members repeat once when asked to.
     */
    @Test
    public void entityMemberListShowsARepeatedNumberOnce() {
        save("bcm_entitymembertree", "E1", null);
        save("bcm_entitymembertree", "E1", null);
        save("bcm_entitymembertree", "E2", null);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("bcm_entitymembertree");
        list.setFormId("bcm_entitymemberlist");
        list.setCustomParam("modelId", 1L);
        list.setCustomParam("yearNum", "FY2026");
        list.setCustomParam("periodId", 1L);
        list.setCustomParam("needDistinctNumber", Boolean.TRUE);
        host.current().showForm(list);
        AbstractFormView page = (AbstractFormView) kd.bos.mvc.SessionManager.getCurrent().getViews()
                .get(kd.bos.mvc.SessionManager.getCurrent().getViews().size() - 1);
        List<Object> shown = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            shown.add(row.getNumber());
        }
        assertEquals(page.getMessages().toString(), "[E1, E2]", shown.toString());
    }

    /**
     * The part's launcher example (launcher/dimension.txt) runs without an error: the member added and deleted, the
     * org view (DimensionOrgView), member synchronisation (DimMemberSycnPlugin) and extended model lists
     * (ExtendsModelListPlugin) opened on the model, an organisation added under a legal org view, the extended model field picker (ExtDimMemberF7Plugin), the account pick
     * list (AccountMemberList) and dimension map (AccountMemberDimMapPlugin), the dimensions of the web API; a custom dimension
     * made from the manager's new dimension on the dimension page (CreateDynDimensionPlugin) with its root and None member, whose
     * hiding is refused without a default member and saved with one.
     */
    @Test
    public void launcherExampleRunsWithoutError() throws java.io.IOException {
        int before = host.printed().length();
        try (java.io.InputStream in = getClass().getResourceAsStream("/launcher/dimension.txt")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                // the script names the ids of a fresh run (the model's and the period's it picks); this store may have given
                // others, each moved by as much as the model's
                java.util.regex.Matcher id = java.util.regex.Pattern.compile("1000000000\\d{3}").matcher(line);
                StringBuffer moved = new StringBuffer();
                while (id.find()) {
                    id.appendReplacement(moved, String.valueOf(Long.parseLong(id.group()) - 1000000000003L + QueryServiceHelper.queryOne("bcm_model", "id",
                            new QFilter("shownumber", "=", "M001").toArray()).getLong("id")));
                }
                host.run(id.appendTail(moved).toString());
            }
        }
        // the refusals the script shows on purpose: another model's account picked as an account's parent, an intercompany
        // member's name emptied and a link on a row its list lacks
        String printed = host.printed().substring(before).replace("[error] f7 basedatafield: " + (1000000000618L - 1000000000003L
                + QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id")) + " is not in the list its pick shows", "")
                .replace("[error] 名称 不能为空", "").replace("[error] link number 9: the list has no such row", "");
        assertTrue(printed, !printed.contains("[error]") && !java.util.regex.Pattern.compile("(?m)^ *failed: ").matcher(printed).find());
        assertTrue(printed, printed.contains("control BillList[billlistap] bcm_extendsmodel, 0 rows"));
        assertTrue(printed, printed.contains(" Account 科目\n"));
        assertTrue(printed, printed.contains("longnumber=Entity!E01, nodetype=store"));
        assertTrue(host.printed(), host.printed().contains("success data=[{\"number\":\"Entity\""));
        assertTrue(printed, printed.contains("[tip] 当设置维度为隐藏时，需要设置隐藏维度的默认值成员。") && printed.contains("longnumber=Product!PRNone"));
        DynamicObject custom = QueryServiceHelper.queryOne("bcm_dimension", "membermodel, ishide, hidedefaults.number", new QFilter("number", "=", "Product").toArray());
        assertEquals("bcm_userdefinedmembertree true PRNone", custom.getString("membermodel") + " " + custom.getBoolean("ishide") + " " + custom.getString("hidedefaults.number"));
    }

    /**
     * The dimension and model imports (chosen numbers, plug-ins without members) and the enum import entity, which no code
     * opens as pages, opened as an app menu would (the model id only): each shows its empty page.
     */
    @Test
    public void importPagesNoCodeOpensOpenAsTheMenu() {
        long modelId = host.newModel();
        for (String number : new String[] { "bcm_importdimension", "bcm_importmodel", "bcm_enum_import" }) {
            assertEquals(number, host.run("open " + number + " KEY_MODEL_ID=\"" + modelId + "\"", "print").getFormId());
        }
    }

    /**
     * The enum page's import (its input button; DemensionEnumImport on the host's start page bcm_importstart_enum, the
     * sheet launcher/data/enum-values.xlsx) adds the two values of the numeric enum item made on the page and refuses a
     * value that is no number; closing the import lists the values.
     */
    @Test
    public void enumPageImportAddsTheValuesOfItsItem() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "item toolbarap newenumtype",
                "click btnadd", "set name Color", "set datatype 1", "click bar_add", "use bcm_enumedit", "node treeviewap Color");
        assertEquals("bcm_importstart_enum", host.run("click input").getFormId());
        AbstractFormView importing = host.run("upload src/main/resources/launcher/data/enum-values.xlsx", "click btnok");
        assertEquals("bos_importing", importing.getFormId());
        assertEquals("[[message] 3 read, 1 failed: {3=[枚举值输入格式不正确。]}]", importing.getMessages().toString());
        AbstractFormView enums = host.run("close");
        assertEquals("bcm_enumedit", enums.getFormId());
        List<String> values = new ArrayList<>();
        for (DynamicObject row : enums.getModel().getEntryEntity("entryentity")) {
            values.add(row.getString("name") + " " + row.getString("enumvalue"));
        }
        assertEquals("[Color 10.00, Color 20.00]", values.toString());
    }

    /** A scenario saved with the period it reports on (sceneperiod) shows that period when reopened from the manager. */
    @Test
    public void scenarioReopenedShowsItsPeriods() {
        long modelId = host.newModel();
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", "M_YearTotal") }).getString("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "f7 sceneperiod " + period, "op save", "close");
        int before = host.printed().length();
        AbstractFormView scene = host.run("link number 1 treeentryentity", "print");
        assertEquals("bcm_scenemembertree", scene.getFormId());
        assertTrue(host.printed(), host.printed().substring(before).contains("number=ACT") && host.printed().substring(before).contains("sceneperiod=[" + period + "]"));
    }

    /** The scenarios' system import (baritemsysimp -> bcm_import_scenario) refuses none picked and makes the preset scenarios picked. */
    @Test
    public void scenarioSystemImportMakesThePickedPresetScenarios() {
        long modelId = host.newModel();
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "item toolbarap baritemsysimp", "click btn_ok");
        assertEquals(host.printed(), "bcm_import_scenario [[tip] 请选择要引入的情景成员。]", imports.getFormId() + " " + imports.getMessages());
        host.run("row entryentity 1 2", "click btn_ok", "confirm ok");
        assertEquals(host.printed(), 2, QueryServiceHelper.query("bcm_scenemembertree", "id", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "in", new String[] { "QRpt", "SRPT" }) }).size());
    }

    /**
     * A custom dimension's system import (baritemsysimp -> bcm_import_userdefinedmem) from the platform's customers: a move with
     * no row picked refused; the two picked saved under the dimension's root. The customers are the platform's base data,
     * which no form of the project makes: entered on their plain page.
     */
    @Test
    public void customDimensionSystemImportMakesThePickedCustomers() {
        long modelId = host.newModel();
        for (String[] customer : new String[][] { { "C001", "Alpha" }, { "C002", "Beta" } }) {
            host.run("use bcm_apphome", "open bd_customer", "set number " + customer[0], "set name " + customer[1], "set status C",
                    "set enable \"1\"", "op save", "close");
        }
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set dimchoice 1",
                "click btnok", "use bcm_dimensionmanager", "confirm yes", "set number Product", "set shortnumber PR", "set name Product",
                "click bar_confirm", "op save", "click bar_confirm", "use bcm_dimensionmanager", "node treeviewap Product(PR)",
                "item toolbarap baritemsysimp", "set source \"1\"", "node treeleft 0", "click btngo");
        assertEquals(host.printed(), "bcm_import_userdefinedmem [[tip] 请选择左边单据列表记录。]", imports.getFormId() + " " + imports.getMessages());
        host.run("select 0 1", "click btngo", "click baritemconfirm");
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_userdefinedmembertree", "longnumber", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "in", new String[] { "C001", "C002" }) }, "longnumber");
        assertEquals(host.printed(), "Product!C001 Product!C002", members.get(0).getString("longnumber") + " " + members.get(1).getString("longnumber"));
    }

    /**
     * The external organisations' system import (baritemsysimp on the InternalCompany dimension's ICOEntity ->
     * bcm_import_ico_entity, ICOEntityImportPlugin) from the platform's customers (entered on their plain page): a move with
     * no row picked refused; the second row clicked (each click heard once) and moved, then all rows moved: both shown
     * and saved under ICOEntity.
     */
    @Test
    public void externalOrganisationImportMakesTheCustomers() {
        long modelId = host.newModel();
        for (String[] customer : new String[][] { { "C001", "Alpha" }, { "C002", "Beta" } }) {
            host.run("use bcm_apphome", "open bd_customer", "set number " + customer[0], "set name " + customer[1], "set status C",
                    "set enable \"1\"", "op save", "close");
        }
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 往来组织(IC)",
                "node treeleft 外部组织（ICOEntity）", "item toolbarap baritemsysimp", "node treeleft 0", "click btngo");
        assertEquals(host.printed(), "bcm_import_ico_entity [[tip] 请选择左边单据列表记录。]", imports.getFormId() + " " + imports.getMessages());
        host.run("select 1", "click btngo", "select 0", "click btnallgo");
        kd.bos.form.control.TreeView right = imports.getControl("treeright");
        assertEquals(host.printed(), right.parentOf(right.nodeIdOf("C002 Beta")), right.parentOf(right.nodeIdOf("C001 Alpha")));
        host.run("click baritemconfirm");
        assertFalse(host.printed(), host.printed().contains("failed:"));
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_icmembertree", "longnumber", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "in", new String[] { "C001", "C002" }) }, "longnumber");
        assertEquals(host.printed(), "InternalCompany!ICTotal!ICOEntity!C001 InternalCompany!ICTotal!ICOEntity!C002",
                members.get(0).getString("longnumber") + " " + members.get(1).getString("longnumber"));
    }

    /**
     * The organisations' system import (baritemsysimp on a legal org view -> bcm_import_org) from the platform's organisations:
     * a move with no node picked refused; G moved under the Entity root, G01 and G02 under G, and the three saved as the
     * view's organisations. The organisations, their view and its structure are the platform's base data, which no form of the
     * project makes: entered on their plain pages.
     */
    @Test
    public void organisationSystemImportMakesThePickedOrganisations() {
        long modelId = host.newModel();
        host.run("open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01", "set name VE01", "set islegalorgview true",
                "op save", "close", "open bos_org_viewschema", "set number 10", "set name Admin", "set treetype 10", "set isdefault \"1\"",
                "op save", "close");
        Map<String, Object> orgs = new HashMap<>();
        for (String number : new String[] { "G", "G01", "G02" }) {
            host.run("open bos_org", "set number " + number, "set name " + number, "set enable \"1\"", "op save", "close");
            orgs.put(number, QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", number).toArray()).get("id"));
        }
        Object view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter("number", "=", "10").toArray()).get("id");
        for (String number : new String[] { "G", "G01", "G02" }) {
            boolean root = "G".equals(number);
            host.run("open bos_org_structure", "f7 org " + orgs.get(number), "f7 view " + view, root ? "set level 1" : "set level 2",
                    root ? "set isleaf false" : "f7 parent " + orgs.get("G"), root ? "set isleaf false" : "set isleaf true", "op save", "close");
        }
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VE01", "item toolbarap baritemsysimp", "set combofield \"0\"", "click btngo");
        assertEquals(host.printed(), "bcm_import_org [[tip] 请选择左树节点。]", imports.getFormId() + " " + imports.getMessages());
        host.run("node treeleft " + orgs.get("G"), "click btngo");
        host.run("node treeright " + ((kd.bos.form.control.TreeView) imports.getControl("treeright")).nodeIdOf("G G"), "node treeleft "
                + orgs.get("G01"), "click btngo", "node treeleft " + orgs.get("G02"), "click btngo", "click baritemconfirm");
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree", "longnumber", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "in", new String[] { "G", "G01", "G02" }) }, "longnumber");
        assertEquals(host.printed(), "[Entity!G, Entity!G!G01, Entity!G!G02]", members.stream().map(row -> row.getString("longnumber"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The accounts' system import (baritemsysimp on the Account dimension -> bcm_import_account) from the general ledger's
     * accounts of an organisation's book: a move with no node picked refused; 1001 and 1002 saved under the Account root as
     * asset accounts. The organisation, book type, account table, account type, book and accounts are the platform's and the
     * ledger's base data, which no form of the project makes: entered on their plain pages.
     */
    @Test
    public void accountSystemImportMakesThePickedLedgerAccounts() {
        long modelId = host.newModel();
        host.run("open bos_org", "set number G", "set name G", "set enable \"1\"", "op save", "close", "open bd_accountbookstype", "set number 1",
                "set name Main", "op save", "close", "open bd_accounttable", "set number T1", "set name T1", "op save", "close",
                "open bd_accounttype", "set number ZC", "set name Asset", "set accounttype \"0\"", "op save", "close");
        Object org = id("bos_org", "G");
        Object bookType = id("bd_accountbookstype", "1");
        Object table = id("bd_accounttable", "T1");
        host.run("open gl_accountbook", "set number B1", "set name B1", "f7 org " + org, "f7 bookstype " + bookType, "f7 accounttable " + table,
                "op save", "close");
        for (String account : new String[] { "1001", "1002" }) {
            host.run("open bd_accountview", "set number " + account, "set name A" + account, "f7 accounttable " + table,
                    "f7 accounttype " + id("bd_accounttype", "ZC"), "set dc \"1\"", "op save", "close");
        }
        AbstractFormView imports = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "item toolbarap baritemsysimp", "f7 orgunit " + org, "f7 accounttype " + bookType, "click btngo");
        assertEquals(host.printed(), "bcm_import_account [[tip] 请选择左树节点。]", imports.getFormId() + " " + imports.getMessages());
        host.run("node treeleft " + id("bd_accountview", "1001"), "click btngo", "node treeleft " + id("bd_accountview", "1002"), "click btngo",
                "click baritemconfirm");
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_accountmembertree", "longnumber,accounttype", new QFilter[] {
                new QFilter("model", "=", modelId), new QFilter("number", "in", new String[] { "1001", "1002" }) }, "longnumber");
        assertEquals(host.printed(), "[Account!1001 1, Account!1002 1]", members.stream().map(row -> row.getString("longnumber") + " "
                + row.getString("accounttype")).collect(java.util.stream.Collectors.toList()).toString());
        // into a budget model (report type 4, the budgeting app's) the import also hands the new members to the budgeting app
        // (SyncMember.syncImportMember; its stand-in keeps them in eb_syncmember); the consolidation model's import handed none
        assertEquals(0, QueryServiceHelper.query("eb_syncmember", "id", null).size());
        host.run("use bcm_apphome", "open bcm_modellist", "item toolbarap tblnew", "set shownumber MEB", "set number MEB", "set name Budget",
                "set reporttype \"4\"", "op save", "close", "close");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + id("bcm_model", "MEB") + "\"", "node treeviewap 科目(A)",
                "item toolbarap baritemsysimp", "f7 orgunit " + org, "f7 accounttype " + bookType, "node treeleft " + id("bd_accountview", "1001"),
                "click btngo", "click baritemconfirm");
        DynamicObject synced = QueryServiceHelper.queryOne("eb_syncmember", "model,number,name,membermodel", null);
        assertEquals(id("bcm_model", "MEB") + " 1001 A1001 bcm_accountmembertree", synced.getLong("model") + " " + synced.getString("number") + " "
                + synced.getString("name") + " " + synced.getString("membermodel"));
    }

    private static Object id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).get("id");
    }

    /**
     * The accounts' system import with its organisation cleared after its book's accounts were shown: collapsing the left
     * tree shows none of them again, and a move of all adds none.
     */
    @Test
    public void accountImportWithItsOrganisationClearedOffersNoAccounts() {
        long modelId = host.newModel();
        kd.bos.form.control.TreeView left = ledgerAccountsImport(modelId).getControl("treeleft");
        String account = String.valueOf(id("bd_accountview", "1001"));
        assertTrue(host.printed(), left.showsNode(account));
        host.run("f7 orgunit null", "click allshrink");
        assertFalse(host.printed(), left.showsNode(account));
        host.run("click btnallgo", "click baritemconfirm");
        assertFalse(host.printed(), QueryServiceHelper.exists("bcm_accountmembertree", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("number", "=", "1001") }));
    }

    /** Ledger accounts imported side by side under the Account root take sequence numbers of their own among its children. */
    @Test
    public void accountsImportedSideBySideTakeSequencesOfTheirOwn() {
        long modelId = host.newModel();
        ledgerAccountsImport(modelId);
        host.run("node treeleft " + id("bd_accountview", "1001"), "click btngo", "node treeleft " + id("bd_accountview", "1002"), "click btngo",
                "click baritemconfirm");
        List<Object> seqs = new ArrayList<>();
        QueryServiceHelper.query("bcm_accountmembertree", "dseq", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("parent.number", "=", "Account") }).forEach(row -> seqs.add(row.get("dseq")));
        assertEquals(host.printed() + seqs, seqs.size(), new java.util.HashSet<>(seqs).size());
    }

    /**
     * The ledger of the accounts' import (organisation G, whose book of type 1 holds the accounts 1001 and 1002 of table T1)
     * entered on its plain pages, and the import opened on the model with G and the book type picked.
     */
    private AbstractFormView ledgerAccountsImport(long modelId) {
        host.run("open bos_org", "set number G", "set name G", "set enable \"1\"", "op save", "close", "open bd_accountbookstype", "set number 1",
                "set name Main", "op save", "close", "open bd_accounttable", "set number T1", "set name T1", "op save", "close",
                "open bd_accounttype", "set number ZC", "set name Asset", "set accounttype \"0\"", "op save", "close");
        host.run("open gl_accountbook", "set number B1", "set name B1", "f7 org " + id("bos_org", "G"), "f7 bookstype " + id("bd_accountbookstype", "1"),
                "f7 accounttable " + id("bd_accounttable", "T1"), "op save", "close");
        for (String account : new String[] { "1001", "1002" }) {
            host.run("open bd_accountview", "set number " + account, "set name A" + account, "f7 accounttable " + id("bd_accounttable", "T1"),
                    "f7 accounttype " + id("bd_accounttype", "ZC"), "set dc \"1\"", "op save", "close");
        }
        return host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "item toolbarap baritemsysimp",
                "f7 orgunit " + id("bos_org", "G"), "f7 accounttype " + id("bd_accountbookstype", "1"));
    }

    /** A scenario's currency scales (scaletext -> bcm_scene_currencyscale): a scale below 0 refused, the ones set kept by its save. */
    @Test
    public void scenarioKeepsTheCurrencyScalesSetOnItsScalePage() {
        long modelId = host.newModel();
        AbstractFormView scales = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 情景(S)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number ACT", "set name Actual", "click scaletext", "set cbscale -1 0");
        assertEquals(host.printed(), "bcm_scene_currencyscale [[tip] 只可设置0到4的精度]", scales.getFormId() + " " + scales.getMessages());
        AbstractFormView scene = host.run("set cbscale 0 0", "set cbscale 4 1", "click btnok", "use bcm_scenemembertree", "op save", "close",
                "link number 1 treeentryentity");
        assertEquals("原币:0,CNone:4", scene.getModel().getValue("scaletext"));
    }

    /**
     * The dimension manager (ExtDimDisplayList) of a new model opens on its preset rate org view and adds an organisation
     * under the Entity root of a legal org view; the manager's tree then shows it under that view.
     */
    @Test
    public void managerAddsAnOrganisationUnderTheEntityRoot() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent.number, level, cslscheme.number",
                new QFilter("number", "=", "E01").toArray());
        assertEquals("Entity 2 VE01", org.getString("parent.number") + " " + org.getInt("level") + " " + org.getString("cslscheme.number"));
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)",
                "node cslschemetree VE01", "print");
        assertEquals("[]", JobHost.errors(manager).toString());
        assertTrue(host.printed(), host.printed().contains("默认汇率组织") && host.printed().contains("longnumber=Entity!E01"));
        host.run("node cslschemetree 默认汇率组织", "item toolbarap baritemaddsub");
        assertTrue(manager.getMessages().toString(), manager.getMessages().toString().contains("汇率组织视图不可新增成员"));
    }

    private static DynamicObject save(String entity, String number, DynamicObject scheme) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number);
        if (scheme != null) {
            o.set("cslscheme", scheme);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /** The dimension web API (GetDimensionServerPlugin) lists the dimensions of the model of that number and type. */
    @Test
    public void dimensionApiListsTheDimensionsOfTheModel() {
        DynamicObject cm = model("MD01", "1");
        DynamicObject rpt = model("MD02", "2");
        dimension(cm, "Entity");
        dimension(rpt, "Account");
        dimension(cm, "Period");

        Map<String, Object> params = new HashMap<>();
        params.put("number", "MD01");
        params.put("reportType", "1");
        ApiResult result = new GetDimensionServerPlugin().doCustomService(params);

        assertTrue(result.getMessage(), result.getSuccess());
        List<Object> numbers = new ArrayList<>();
        for (Object row : (List<?>) result.getData()) {
            numbers.add(((Map<?, ?>) row).get("number"));
        }
        assertEquals("[Entity, Period]", numbers.toString());
    }

    private static DynamicObject model(String number, String reportType) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        m.set("number", number);
        m.set("shownumber", number);
        m.set("reporttype", reportType);
        SaveServiceHelper.save(new DynamicObject[] { m });
        return m;
    }

    private static void dimension(DynamicObject model, String number) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        d.set("model", model);
        d.set("number", number);
        d.set("name", number);
        SaveServiceHelper.save(new DynamicObject[] { d });
    }

    /**
     * The member synchronisation of the dimension manager (syncmember -> the app's DimenMemberSyncMsService) on a model made
     * with the MyCompany dimension (its switch shown with the global setting CM01 on) is refused on a model of neither
     * synchronising type; on a financial one (hwModelType FIN) the platform's accounting organisations come
     * under the legal view's root, one without a base currency refused with its reason in the popup (bcm_popup_windows), and
     * the platform's accounts come into Account. The organisations, accounting system and accounts are entered on their plain
     * pages (the platform's base data, which no form of the project makes).
     */
    @Test
    public void memberSyncBringsTheBaseDataInAndShowsTheFailedReasons() {
        // the model form shows its MyCompany switch only with the global setting CM01 on
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "op save", "close", "open bcm_configsetting", "set number CM01",
                "set name MyCompany", "set config \"1\"", "op save", "close", "open bcm_configsetting", "set number isHwApp", "set name HwApp",
                "set config \"1\"", "op save", "close", "open bcm_modellist", "item toolbarap tblnew",
                "set shownumber M001", "set number M001", "set name Group", "set isspptmycompany true", "op save", "close", "close");
        long model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M001").toArray()).getLong("id");
        try {
            assertTrue(host.printed(), QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", model).and("number", "=", "MyCompany").toArray()));
            AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 组织(E)",
                    "item toolbarap syncmember");
            assertTrue(host.printed(), manager.getMessages().toString().contains("KDBizException: 当前体系不支持该操作。"));
            host.run("close");
            host.newOrg(model, "E01", "Group");
            host.run("open bcm_configsetting", "set model " + model, "set number hwModelType", "set name ModelType", "set config FIN", "op save",
                    "close", "open bos_org", "set number O01", "set name North", "set fisaccounting true", "op save", "close", "open bos_org",
                    "set number O02", "set name South", "set fisaccounting true", "op save", "close");
            host.run("open bd_accountingsys_base", "f7 baseacctorg " + QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", "O01").toArray()).getLong("id"), "f7 basecurrrency 1",
                    "op save", "close", "open bd_accountview", "set number 1001", "set name Cash", "set dc \"1\"", "op save", "close");
            AbstractFormView popup = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 组织(E)",
                    "item toolbarap syncmember");
            assertEquals(host.printed(), "O02: Not config default currency.", popup.getModel().getValue("info"));
            assertEquals("Entity!E01!O01", QueryServiceHelper.queryOne("bcm_entitymembertree", "longnumber",
                    new QFilter("model", "=", model).and("number", "=", "O01").toArray()).getString("longnumber"));
            host.run("use bcm_dimensionmanager", "node treeviewap 科目(A)", "item toolbarap syncmember");
            assertTrue(host.printed(), host.messages().contains("[message] 同步完成"));
            assertEquals("Cash", QueryServiceHelper.queryOne("bcm_accountmembertree", "name",
                    new QFilter("model", "=", model).and("number", "=", "1001").toArray()).getString("name"));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(model, "hwModelType");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "CM01");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isHwApp");
        }
    }

    /** An organisation synchronised in (DimensionMemberHelper) makes its intercompany and MyCompany members in their own dimensions. */
    @Test
    public void syncedOrganisationsIntercompanyAndMyCompanyMembersKeepTheirDimensions() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "op save", "close", "open bcm_configsetting", "set number CM01",
                "set name MyCompany", "set config \"1\"", "op save", "close", "open bcm_configsetting", "set number isHwApp", "set name HwApp",
                "set config \"1\"", "op save", "close", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001",
                "set name Group", "set isspptmycompany true", "op save", "close", "close");
        long model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "M001").toArray()).getLong("id");
        try {
            host.newOrg(model, "E01", "Group");
            host.run("open bcm_configsetting", "set model " + model, "set number hwModelType", "set name ModelType", "set config FIN", "op save",
                    "close", "open bos_org", "set number O01", "set name North", "set fisaccounting true", "op save", "close");
            host.run("open bd_accountingsys_base", "f7 baseacctorg " + QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", "O01").toArray())
                    .getLong("id"), "f7 basecurrrency 1", "op save", "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"",
                    "node treeviewap 组织(E)", "item toolbarap syncmember");
            StringBuilder dims = new StringBuilder();
            for (String tree : new String[] {"bcm_icmembertree", "bcm_mycompanymembertree"}) {
                DynamicObject member = QueryServiceHelper.queryOne(tree, "dimension, member.dimension", new QFilter("model", "=", model).and("number", "=", "O01").toArray());
                dims.append(member.getLong("dimension") == member.getLong("member.dimension"));
            }
            assertEquals(host.printed(), "truetrue", dims.toString());
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(model, "hwModelType");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "CM01");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isHwApp");
        }
    }

    /**
     * On a legal model (hwModelType LG) the sync of Custom1 (createAndUpdate) takes the base data its enabled mapping row names:
     * refused without one (its popup says so); with the scheme made on bcm_bdmapping (a row from bd_customer under the member
     * picked on the row's picker) and enabled on its list, the platform's customer comes in under that member. The mapping
     * source and the customer are entered on their plain pages (the platform's base data, which no form of the project makes).
     */
    @Test
    public void legalModelsCustom1SyncTakesTheBaseDataOfItsMappingRow() {
        long model = host.newModel();
        // the manager shows its sync button with the global setting isHwApp on
        host.run("open bcm_configsetting", "set number isHwApp", "set name HwApp", "set config \"1\"", "op save", "close",
                "open bcm_configsetting", "set model " + model, "set number hwModelType", "set name ModelType", "set config LG", "op save", "close");
        try {
            AbstractFormView popup = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "click btnadd", "set dimchoice 1", "click btnok",
                    "use bcm_dimensionmanager", "confirm yes", "set number Custom1", "set shortnumber C1", "set name Customers", "click bar_confirm", "op save",
                    "click bar_confirm", "use bcm_dimensionmanager", "node treeviewap Customers(C1)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                    "set number Clients", "set name Clients", "op save", "close", "item toolbarap syncmember");
            assertEquals(host.printed(), "Custom1：没有映射的基础资料。", popup.getModel().getValue("info"));
            host.run("close", "close", "open bcm_basedatasource", "set number bd_customer", "set name 客户", "set source \"0\"", "op save", "close",
                    "open bd_customer", "set number C001", "set name Alpha", "set status C", "set enable \"1\"", "op save", "close");
            long source = QueryServiceHelper.queryOne("bcm_basedatasource", "id", new QFilter("number", "=", "bd_customer").toArray()).getLong("id");
            long dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", model).and("number", "=", "Custom1").toArray()).getLong("id");
            host.run("list bcm_bdmapping bcm_bdmappinglist", "op new", "set number BM01", "set name Mapping", "set source \"0\"", "f7 model " + model,
                    "newrow entryentity", "f7 config " + source + " 0", "f7 dimension " + dimension + " 0", "row entryentity 0", "click member",
                    "row treeentryentity 2", "click btnok", "use bcm_bdmapping", "op save", "close", "close", "list bcm_bdmapping bcm_bdmappinglist", "select 0",
                    "item toolbarap bar_enable", "close", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap Customers(C1)",
                    "item toolbarap syncmember");
            assertTrue(host.printed(), host.messages().contains("[message] 同步完成"));
            DynamicObject member = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "longnumber,name", new QFilter("model", "=", model).and("number", "=", "C001").toArray());
            assertEquals("Custom1!Clients!C001 Alpha", member.getString("longnumber") + " " + member.getString("name"));
        } finally {
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(model, "hwModelType");
            kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "isHwApp");
        }
    }

    /**
     * The manager's member reference report (memreferreport -> bcm_memreferreport) on EC and DC: a template laid out with EC as its
     * view point refers to EC only; the row's detail link opens the template reference report (bcm_dimensionreport) with the
     * template in its view point column; a search without members is refused; AT01's delete is refused with a tip whose detail shows its references.
     */
    @Test
    public void memberReferenceReportFindsTheTemplateOfItsViewPoint() {
        long modelId = host.newModel();
        String sheet = "{\"sheets\":{\"S\":{\"rowCount\":20,\"columnCount\":10}}}";
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 审计线索(AT)", "row treeentryentity 5",
                "item toolbarap baritemaddsub", "set number AT01", "set name Manual", "set datasource 3", "op save", "close", "close");
        host.run("open bcm_templatelist KEY_MODEL_ID=" + modelId, "node templatecatalog " + TemplateJobTest.rootCatalog(modelId),
                "item toolbarap btn_addcustomtemplate", "set number BS01", "set name Balance", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "tab tab_view tab_memb",
                "spread template_spread invokePluginMethod invokemethod=syncroStyle2Model data=" + sheet, "item toolbarap btn_dimsetting");
        String[] picks = { "entity!entity 0", "scene!scenario 0", "period!period 1", "fy!year 2", "currency!currency 1", "process!process 5",
            "audittrial!audittrail 8", "datasort!datasort 1", "rule!multigaap 1", "userdefined!datatype 0" };
        for (String pick : picks) {
            String[] memberRow = pick.split(" ");
            host.run("f7 bcm_" + memberRow[0].replace("!", "membertree!") + "!viewpanel", "row treeentryentity " + memberRow[1], "click btnok",
                    "use bcm_template_dimsetting");
        }
        host.run("op confirm", "use bcm_multiviewtemplate", "spread template_spread selectedSpread sel=1,1", "item toolbarap btn_areasetting",
                "set area A1:C4", "item toolbarap btn_confirm", "op confirm", "use bcm_multiviewtemplate", "item toolbarap btn_save",
                "spread template_spread invokePluginMethod invokemethod=actionSave data=" + sheet, "close", "close");
        AbstractFormView report = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)",
                "row treeentryentity 1 2", "item toolbarap memreferreport");
        assertEquals(host.printed(), "bcm_memreferreport 1 EC 报表模板引用", report.getFormId() + " " + report.getModel().getEntryRowCount("entryentity")
                + " " + report.getModel().getValue("number", 0) + " " + report.getModel().getValue("description", 0));
        AbstractFormView templates = host.run("link detail 0 entryentity", "spread spreadap selectedSpread sel=1,1", "print");
        assertEquals("bcm_dimensionreport", templates.getFormId());
        assertTrue(host.printed(), host.printed().contains("{r=1, v=BS01, c=1}, {r=1, v=Balance, c=2}, {r=1, v=本位币, c=3}"));
        host.run("close", "use bcm_memreferreport", "set member null", "item toolbarap bar_search");
        assertTrue(host.printed(), report.getMessages().contains("[tip] 请选择成员"));
        // AT01 in BS01's view point is not deleted: the operation tip (bcm_dimensionoperation)'s detail opens AT01's references
        AbstractFormView tip = host.run("close", "use bcm_dimensionmanager", "node treeviewap 审计线索(AT)", "row treeentryentity 8", "item toolbarap baritemdel");
        assertEquals("bcm_dimensionoperation", tip.getFormId());
        AbstractFormView refer = host.run("click detail");
        assertEquals(host.printed(), "bcm_memreferreport AT01 报表模板引用", refer.getFormId() + " " + refer.getModel().getValue("number", 0) + " "
                + refer.getModel().getValue("description", 0));
    }
    /** The manager's display setting (showconfig -> bcm_dim_showconfig): the table view lists the accounts; the currencies refuse it. */
    @Test
    public void displaySettingShowsTheAccountsAsATable() {
        long modelId = host.newModel();
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap showconfig");
        assertTrue(host.printed(), manager.getMessages().contains("[tip] 目前不支持此操作。"));
        host.run("node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close");
        AbstractFormView setting = host.run("item toolbarap showconfig", "set pagetyperadiogroup show_table", "click btn_ok");
        assertEquals("bcm_dim_showconfig", setting.getFormId());
        List<Object> shown = new ArrayList<>();
        ((BillList) manager.getControl("billlistapcom")).getCurrentListAllRowCollection().forEach(row -> shown.add(row.getNumber()));
        assertEquals(host.printed(), "[Account, ExchangeRate, 1001, 1002, ClosingRate, AverageRate, UserdefinedRate, BOYRate, BOYAverageRate, BOYUserdefinedRate]",
                shown.toString());
    }
    /**
     * The rule member page (bcm_rulemembertree, RuleMemberEdit) of MultiGAAP, whose members a model made through its form keeps in
     * the rule member tree (its preset PRCGAAP under the root, which the manager lists): the manager adds IFRS under the root,
     * refuses USGAAP without a name, and its root page locks shield and aggregation.
     */
    @Test
    public void ruleMembersAreAddedOnTheirPage() {
        long modelId = host.newModel();
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 多准则(MG)");
        assertEquals(host.printed(), "MultiGAAP!PRCGAAP", manager.getModel().getEntryEntity("treeentryentity").get(1).getString("longnumber"));
        AbstractFormView page = host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number IFRS", "set name IFRS", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number USGAAP", "set name \"\"", "op save");
        assertEquals("bcm_rulemembertree", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[error] 名称 不能为空"));
        DynamicObject ifrs = QueryServiceHelper.queryOne("bcm_rulemembertree", "longnumber,level",
                new QFilter("model", "=", modelId).and("number", "=", "IFRS").toArray());
        assertEquals("MultiGAAP!IFRS 2", ifrs.getString("longnumber") + " " + ifrs.getInt("level"));
        AbstractFormView root = host.run("close", "link number 0 treeentryentity");
        assertEquals(host.printed(), "[]", JobHost.errors(root).toString());
        assertEquals("MultiGAAP false false", root.getModel().getValue("number") + " " + root.getEnableStates().get("shielddim") + " "
                + root.getEnableStates().get("aggoprt"));
    }

    /**
     * The member pages of the budget dimensions Version (bcm_eb_versionmembertree, VersionMemberEdit) and Project
     * (bcm_eb_projectmembertree, ProjectMemberEdit): a model holding them (launcher/data/M001-budget.zip) comes in by the model
     * list's import; its manager adds Budget1 under Version (an empty name refused; the aggregation offers its five items) and PJ01
     * under Project. Opened in the budget apps EB, BGBD and BGMD, the Version page's aggregation drops multiply and divide.
     */
    @Test
    public void budgetMembersAreAddedOnTheirPages() {
        host.newModel();
        long dataSource = QueryServiceHelper.queryOne("bcm_datasourceedit", "id", new QFilter("number", "=", "DS01").toArray()).getLong("id");
        host.run("open bcm_modelpermlist", "item toolbarap import", "upload src/main/resources/launcher/data/M001-budget.zip attachment",
                "set number M003", "set name Budget", "f7 datasource " + dataSource, "click confirm", "confirm yes", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M003").toArray()).getLong("id");
        AbstractFormView version = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 版本(V)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number Budget1", "set name \"\"", "op save");
        assertTrue(host.printed(), version.getMessages().contains("[error] 名称 不能为空"));
        assertEquals("items=[1=加（+）, 2=减（-）, 3=乘（*）, 4=除（/）, 5=忽略（~）]", version.getControl("aggoprt").toString().replaceAll(".*(items=.*)", "$1"));
        AbstractFormView project = host.run("set name Budget1", "op save", "close", "node treeviewap 项目(PJ)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number PJ01", "set name Plant", "op save");
        assertEquals("bcm_eb_versionmembertree bcm_eb_projectmembertree", version.getFormId() + " " + project.getFormId());
        List<String> stored = new ArrayList<>();
        for (String entity : new String[] { "bcm_eb_versionmembertree", "bcm_eb_projectmembertree" }) {
            stored.add(QueryServiceHelper.queryOne(entity, "longnumber", new QFilter("model", "=", modelId).and("level", "=", 2).toArray())
                    .getString("longnumber"));
        }
        assertEquals(host.printed(), "[Version!Budget1, Project!PJ01]", stored.toString());
        for (String app : new String[] { "eb", "bgbd", "bgmd" }) {
            AbstractFormView budget = host.run("close", "close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=" + app,
                    "node treeviewap 版本(V)", "link number 1 treeentryentity");
            assertEquals(app, "bcm_eb_versionmembertree items=[1=加（+）, 2=减（-）, 5=忽略（~）]",
                    budget.getFormId() + " " + budget.getControl("aggoprt").toString().replaceAll(".*(items=.*)", "$1"));
        }
    }

    /**
     * A member with children shared below the second level (1001, over 1003 over 1004, shared under 1002 on the sharing page): the
     * manager's expand of 1002 shows the share as a shared node, its expand and 1003's show 1003 and 1004 view-only; the share's
     * delete asks on the shared path and deletes the share alone.
     */
    @Test
    public void sharedMemberBelowTheSecondLevelIsDeletedAsAShare() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Bank", "op save", "close", "row treeentryentity 2",
                "item toolbarap baritemaddsub", "set number 1003", "set name Petty", "op save", "close", "row treeentryentity 2 expand",
                "row treeentryentity 3", "item toolbarap baritemaddsub", "set number 1004", "set name Float", "op save", "close");
        host.run("item toolbarap baritemaddshare", "row treeentryentity 2", "node treeright " + QueryServiceHelper.queryOne("bcm_accountmembertree",
                "id", new QFilter("model", "=", modelId).and("number", "=", "1002").toArray()).getLong("id"), "click btngo", "click bar_add",
                "use bcm_apphome");
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 3 expand", "row treeentryentity 4 expand", "row treeentryentity 5 expand");
        List<String> below = new ArrayList<>();
        DynamicObjectCollection rows = manager.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject row : rows.subList(4, rows.size())) {
            below.add(row.getString("longnumber") + " " + row.getString("nodetype"));
        }
        assertEquals(host.printed(), "[Account!1002!1001 share_e, Account!1002!1001!1003 share_v, Account!1002!1001!1003!1004 share_v]", below.toString());
        AbstractFormView question = host.run("row treeentryentity 4", "item toolbarap baritemdel");
        assertTrue(host.printed(), question.getControl("ftitle").toString().contains("将会对以下成员及其所有下级共享成员执行删除操作"));
        host.run("click btn_ok");
        List<String> kept = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query("bcm_accountmembertree", "storagetype,longnumber",
                new QFilter("model", "=", modelId).and("level", ">", 1).and("accounttype", "!=", "8").toArray(), "longnumber")) {
            kept.add(account.getString("longnumber") + " " + account.getString("storagetype"));
        }
        assertEquals(host.printed(), "[Account!1001 2, Account!1001!1003 2, Account!1001!1003!1004 2, Account!1002 2]", kept.toString());
    }

    /**
     * A custom dimension's member added from the manager (Product's PR10; its page opened without "open") and the dimension's
     * preset None member are of the default data type and open for editing.
     */
    @Test
    public void customMembersAddedFromTheManagerOpenForEditing() {
        long modelId = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set dimchoice 1", "click btnok",
                "use bcm_dimensionmanager", "confirm yes", "set number Product", "set shortnumber PR", "set name Product", "click bar_confirm",
                "op save", "click bar_confirm", "use bcm_dimensionmanager", "node treeviewap Product(PR)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number PR10", "set name Retail", "op save", "close");
        for (String row : new String[] { "2", "1" }) {
            AbstractFormView page = host.run("link number " + row + " treeentryentity");
            assertEquals(host.printed(), "[] EDIT 0", JobHost.errors(page) + " " + page.getFormShowParameter().getStatus() + " "
                    + page.getModel().getValue("datatype"));
            host.run("close");
        }
    }

    /**
     * The account page's change records on their tab (changetab's bizchangerdstab, orgchangetoolbarap): a row is
     * added, a second refused while it is unsaved, the row deleted and added again with its effective date; the save button
     * saves the new account and, opened again from the manager with the record ended and a second one added, the existing one.
     */
    @Test
    public void accountChangeRecordsAreAddedOnTheirTabAndSaved() {
        long modelId = host.newModel();
        AbstractFormView page = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1601", "set name Accrual", "tab changetab bizchangerdstab",
                "item orgchangetoolbarap addrow", "item orgchangetoolbarap addrow", "item orgchangetoolbarap deleterow");
        assertEquals(host.printed(), "[[tip] 您有一条新增的业务变更记录未处理，请先填写并保存。] 0",
                page.getMessages() + " " + page.getModel().getEntryRowCount("bizchangerds"));
        AbstractFormView edited = host.run("item orgchangetoolbarap addrow", "set bizeffdate 2026-01-01T00:00:00 0", "item toolbarap bar_save save",
                "close", "link number 2 treeentryentity", "tab changetab bizchangerdstab", "set bizexpdate 2026-06-30T00:00:00 0",
                "item orgchangetoolbarap addrow", "set bizeffdate 2026-07-01T00:00:00 1", "item toolbarap bar_save save", "confirm yes");
        List<String> records = new ArrayList<>();
        for (DynamicObject record : host.run("close", "link number 2 treeentryentity").getModel().getEntryEntity("bizchangerds")) {
            records.add(record.getDate("bizeffdate") + "-" + record.getDate("bizexpdate"));
        }
        assertEquals(host.printed(), "[] [] [2026-01-01 00:00:00.0-2026-06-30 00:00:00.0, 2026-07-01 00:00:00.0-null]",
                JobHost.errors(page) + " " + JobHost.errors(edited) + " " + records);
    }

    /**
     * The change-record tabs show their first page when the page opens: addrow at once adds a business change
     * record on a new account's page and a name change record on an organisation's page; a second one is refused on each.
     */
    @Test
    public void changeRecordIsAddedOnTheFirstPageOfTheTabAtOnce() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1");
        AbstractFormView account = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number 1601", "set name Accrual",
                "item orgchangetoolbarap addrow", "item orgchangetoolbarap addrow");
        AbstractFormView org = host.run("close", "node treeviewap 组织(E)", "node cslschemetree VE01", "link number 0 treeentryentity",
                "item orgchangetoolbarap addrow", "item orgchangetoolbarap addrow");
        assertEquals(host.printed(), "1 [[tip] 您有一条新增的业务变更记录未处理，请先填写并保存。] 2 [[tip] 您有一条新增的名称变更记录未处理，请先填写并保存。]",
                account.getModel().getEntryRowCount("bizchangerds") + " " + account.getMessages() + " "
                        + org.getModel().getEntryRowCount("namechangerds") + " " + org.getMessages());
    }

    /**
     * A change type's rate-difference flag (isexchange): CT12 saves as its page opens (unmarked); with CT11's new
     * page open, CT10 is marked and saved on a second page; CT11 marked then is refused with CT10's name.
     */
    @Test
    public void aSecondChangeTypeMarkedForRateDifferencesIsRefused() {
        long modelId = host.newModel();
        AbstractFormView plain = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 变动类型(CT)",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number CT12", "set name Plain", "item toolbarap bar_save save");
        host.run("close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number CT11", "set name Spare", "use bcm_dimensionmanager",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number CT10", "set name RateDiff", "set isexchange true",
                "item toolbarap bar_save save", "close");
        AbstractFormView spare = host.run("use bcm_changetypemembertree", "set isexchange true", "item toolbarap bar_save save");
        List<String> stored = new ArrayList<>();
        for (DynamicObject type : QueryServiceHelper.query("bcm_changetypemembertree", "number,isexchange",
                new QFilter("model", "=", modelId).and("number", "like", "CT1%").toArray(), "number")) {
            stored.add(type.getString("number") + " " + type.getBoolean("isexchange"));
        }
        assertEquals(host.printed(), "[] [[tip] 该体系已存在变动类型“RateDiff”用于生成汇率折算差。] [CT10 true, CT12 false]",
                JobHost.errors(plain) + " " + spare.getMessages() + " " + stored);
    }

    /**
     * The InternalCompany dimension on the manager lists the members under the node picked in its left tree (its
     * billlistap, of bcm_icmembertree): ICEntity and the inner organisation E01; E01's page opens from its link, and its
     * description, saved there, is read again.
     */
    @Test
    public void interCompanyDimensionListsTheMembersOfTheNodePickedAndOpensTheirPages() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1", "set isinnerorg true");
        AbstractFormView manager = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 往来组织(IC)",
                "node treeleft ICEntity（ICEntity）");
        List<String> numbers = new ArrayList<>();
        ((BillList) manager.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> numbers.add(row.getNumber()));
        host.run("link number 1", "set description \"Inner org\"", "item toolbarap bar_save save", "confirm ok", "close");
        AbstractFormView page = host.run("link number 1");
        assertEquals(host.printed(), "[ICEntity, E01] E01 Inner org", numbers + " " + page.getModel().getValue("number") + " "
                + page.getModel().getValue("description"));
    }

    /**
     * The intercompany left tree shows its own model's nodes only: M002, made on the model list, has its own
     * preset ICEntity and ICNone, which M001's tree does not show.
     */
    @Test
    public void interCompanyLeftTreeShowsOnlyItsOwnModelsNodes() {
        long modelId = host.newModel();
        host.run("open bcm_modellist", "item toolbarap tblnew", "set shownumber M002", "set number M002", "set name Branch", "op save", "close", "close");
        kd.bos.form.control.TreeView tree = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"",
                "node treeviewap 往来组织(IC)").getControl("treeleft");
        List<String> shown = new ArrayList<>();
        for (DynamicObject member : QueryServiceHelper.query("bcm_icmembertree", "id,number,model.shownumber",
                new QFilter("number", "in", new String[] { "ICEntity", "ICNone" }).toArray(), "model.shownumber,number")) {
            if (tree.showsNode(member.getString("id"))) {
                shown.add(member.getString("model.shownumber") + " " + member.getString("number"));
            }
        }
        assertEquals(host.printed(), "[M001 ICEntity, M001 ICNone]", shown.toString());
    }
}
