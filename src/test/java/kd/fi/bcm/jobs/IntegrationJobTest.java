package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.AbstractFormView;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;

/** Integration: the web APIs, the DI schemes and the integration pages of a model made through the model form. */
public class IntegrationJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The organisation names list (OrgNameListPlugin) shows its rows' organisation and currency names, read from the source system's
     * rows (ds_orgunit, ds_currency) entered on their plain pages: an id no row holds stays, a row with an empty business key is not listed.
     */
    @Test
    public void orgNameListShowsTheSourceSystemsNames() {
        host.run("open ds_orgunit", "set number S-E03", "set name SOrg3", "set soid O3", "op save", "close",
                "open ds_currency", "set number CNY", "set name Yuan", "set soid 101", "op save", "close");
        // a currency id that is a number is kept as the text typed, as the list reads it
        for (String row : new String[] { "K1 101", "K2 C9", "\"\" 101" }) {
            host.run("open bcm_orgname", "set bizkey " + row.split(" ")[0], "set orgunit O3", "set currency " + row.split(" ")[1], "op save", "close");
        }
        host.run("open bcm_orgnamelist", "print");
        assertTrue(host.printed(), host.printed().contains("bcm_orgname, 2 rows shown of 2") && host.printed().contains("bizkey=K1 orgunit=SOrg3 currency=Yuan")
                && host.printed().contains("bizkey=K2 orgunit=SOrg3 currency=C9"));
    }

    /**
     * The business domain grants a user the role mapped to its user group on a model made through its form
     * (UserAssignRoles through the launcher's web-API command), on the user, its group and the group's role mapping
     * entered on their plain pages: the user is put in the group; a request without the user group is refused.
     */
    @Test
    public void userAssignRolesPutsTheUserInTheGroupOfTheModel() {
        host.newModel();
        Object group = host.run("open bos_usergroup", "set number G1", "set name Sales", "op save").getModel().getValue("id");
        host.run("close", "open bcm_usergroup_rolemapper", "set usergroup " + group, "set role R1", "op save", "close",
                "open bos_user", "set number U01", "set name Ann", "op save", "close");
        Object user = host.run("open bos_usergroup_user", "set number U01", "set name Ann", "op save").getModel().getValue("id");
        host.run("close");
        String api = "api kd.fi.bcm.formplugin.intergration.api.UserAssignRoles appModule=M001 userAccount=U01 syncType=grant";

        host.run(api + " userGroupName=G1");
        assertTrue(host.printed(), host.printed().contains("UserAssignRoles: success 用户分配角色设置成功"));
        DynamicObject staff = QueryServiceHelper.queryOne("bos_usergroupstaff", "usergroup", new QFilter("user", "=", user).toArray());
        assertEquals(group.toString(), staff.getString("usergroup"));
        host.run(api);
        assertTrue(host.printed(), host.printed().contains("UserAssignRoles: failed 缺少必填参数"));
    }

    /**
     * The user-role API asked to revoke (a sync type other than grant) the role of the user group G1 from a user in no group, on the
     * rows entered on their plain pages: the user is not put in the group.
     */
    @Test
    public void userAssignRolesRevokingLeavesTheUsersGroupsAlone() {
        host.newModel();
        Object group = host.run("open bos_usergroup", "set number G1", "set name Sales", "op save").getModel().getValue("id");
        host.run("close", "open bcm_usergroup_rolemapper", "set usergroup " + group, "set role R1", "op save", "close",
                "open bos_user", "set number U01", "set name Ann", "op save", "close");
        Object user = host.run("open bos_usergroup_user", "set number U01", "set name Ann", "op save").getModel().getValue("id");
        host.run("close", "api kd.fi.bcm.formplugin.intergration.api.UserAssignRoles appModule=M001 userAccount=U01 userGroupName=G1 syncType=revoke");
        assertEquals(host.printed(), 0, QueryServiceHelper.query("bos_usergroupstaff", "usergroup", new QFilter("user", "=", user).toArray()).size());
    }

    /**
     * The integration flow web API (ServiceProcessImpl) starts a service flow by its number through the integration cloud's
     * stand-in IscFlowService, which knows the flows entered on isc_service_flow: an unknown flow is refused; a known one is started
     * with its inputs, and the API answers success once the run is complete (after its first wait of 20 s).
     */
    @Test
    public void integrationFlowRunsWithItsInputs() {
        host.run("open isc_service_flow", "set number SVC02", "set name Fetch", "op save", "close",
                "api kd.fi.bcm.formplugin.intergration.api.ServiceProcessImpl {\"number\":\"SVC09\",\"inputs\":[{\"org\":\"E01\"}]}");
        assertTrue(host.printed(), host.printed().contains("ServiceProcessImpl: failed false"));
        host.run("api kd.fi.bcm.formplugin.intergration.api.ServiceProcessImpl {\"number\":\"SVC02\",\"inputs\":[{\"org\":\"E01\"}]}");
        assertTrue(host.printed(), host.printed().contains("ServiceProcessImpl: success data=\"success\""));
    }

    /**
     * The report OpenAPI's call log (ISEventLogServiceAPIPlugin through the launcher's web-API command) keeps the
     * caller's parameters and the caller; the role permission API (ArtAuthorImpl) refuses a request without its users and gives the
     * role to the users it lists on the organisation it names.
     */
    @Test
    public void openApiCallIsLoggedAndAPermissionRequestWithoutUsersRefused() {
        host.run("api kd.fi.bcm.formplugin.intergration.ISEventLogServiceAPIPlugin {\"api\":\"bcm_report_query\",\"entity\":\"E01\"}");
        assertTrue(host.printed(), host.printed().contains("ISEventLogServiceAPIPlugin: success"));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_isopenapilog", "user,params", null);
        assertEquals("{\"api\":\"bcm_report_query\",\"entity\":\"E01\"}", log.getString("params"));
        assertEquals(kd.bos.context.RequestContext.get().getCurrUserId(), log.getLong("user"));
        String art = "api kd.fi.bcm.formplugin.intergration.api.ArtAuthorImpl {\"roleId\":\"R1\",\"dimType\":\"bcm_entitymembertree\",\"ifAdd\":true,\"source\":\"bcm\"";
        host.run(art + "}");
        assertTrue(host.printed(), host.printed().contains("ArtAuthorImpl: failed 缺少必填数据！"));
        host.run(art + ",\"assignInfo\":{\"ctrlTypeId\":\"100\",\"userIdList\":[\"2\",\"3\"]}}");
        assertTrue(host.printed(), host.printed().contains("ArtAuthorImpl: success data=\"权限分配成功！\""));
        assertEquals("[2 R1 100, 3 R1 100]", QueryServiceHelper.query("perm_userrole", "user,role,org", null, "user").stream()
                .map(row -> row.getString("user") + " " + row.getString("role") + " " + row.getString("org")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * A DI scheme that reads a table of this system, made on its page (di_schemeedit, from the DI scheme list, with an import
     * mode made on the import mode list opened from its menu (di_importmodelist; the scheme list hides its btn_importmode), its dimension to clear
     * picked on the clear-data page di_model_olap, and picked in the scheme's import mode list, where another model's mode is
     * refused; the products made on their page), gets a base entity (source dimension) for each of the table's columns, as its save runs DIBaseEntAutoCreateService;
     * the save without its amount column is refused. The base entity page (di_isbaseentlist, from its menu) lists
     * them on the scheme picked, adds none again, saves two renamed and refuses a name another row holds.
     */
    @Test
    public void schemeTableColumnsBecomeItsBaseEntities() {
        // a table of this system (the host's database, which no form here makes)
        kd.bos.db.DB.execute(kd.fi.bcm.common.BCMConstant.DBROUTE, "create table if not exists t_di_src (forg varchar(20), faccount varchar(20), famount decimal(18,2))");
        // a mode of another model, made on that model's import mode list (the scheme list on the model picked there, which the list
        // remembers): not one the scheme's import mode picker lists
        long otherModel = CslSchemeJobTest.newModel(host, "M002");
        host.run("open bcm_dischemelist KEY_MODEL_ID=\"" + otherModel + "\"", "f7 model " + otherModel, "open di_importmodelist modelId=" + otherModel, "item toolbarap btn_add", "set number IM09",
                "set name Other", "set importmode \"0\"", "click btn_ok", "close", "close", "close");
        long otherMode = QueryServiceHelper.queryOne("di_importmode", "id", new QFilter("number", "=", "IM09").toArray()).getLong("id");
        long modelId = host.newModel();
        for (String product : new String[] { "NG", "DI" }) {
            host.run("open bcm_isproduct", "set number " + product, "set name " + product, "op save", "close");
        }
        // a mode with no number is refused by its page (the save button's operation, DIImportModelPlugin.beforeDoOperation), on the
        // list of the scheme's model picked again
        AbstractFormView noNumber = host.run("open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"", "f7 model " + modelId, "open di_importmodelist modelId=" + modelId,
                "item toolbarap btn_add", "set name Replace", "set importmode \"1\"", "click btn_ok");
        assertTrue(host.printed(), noNumber.getMessages().contains("[tip] 编码名称不能为空。") && !noNumber.isClosed());
        // the replacing mode's dimension to clear picked on the clear-data page its otherdim field opens (di_model_olap)
        long account = QueryServiceHelper.queryOne("bcm_accountmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "Account").toArray()).getLong("id");
        AbstractFormView modes = host.run("set number IM01", "click otherdim", "click clear_account", "node membertreeap " + account, "click addoneb",
                "click btnok", "use di_model_olap", "click btn_ok", "use di_importmode", "click btn_ok", "close");
        // the mode saved on its page is listed, with the member its clear configuration keeps
        assertEquals(host.printed(), "di_importmodelist IM01", modes.getFormId() + " "
                + ((kd.bos.list.BillList) modes.getControl("billlistap")).getCurrentListAllRowCollection().get(0).getNumber());
        DynamicObject clear = QueryServiceHelper.queryOne("di_cleardataconfig", "dimtype,membernumber,importmode", null);
        assertEquals(host.printed(), "Account Account " + QueryServiceHelper.queryOne("di_importmode", "id", new QFilter("number", "=", "IM01").toArray()).getLong("id"),
                clear.getString("dimtype") + " " + clear.getString("membernumber") + " " + clear.getLong("importmode"));
        AbstractFormView edit = host.run("close", "node templatecatalog 方案分类", "item toolbarap btn_add",
                "set number DI01", "set name DI01", "set extendstable t_di_src");
        host.run("f7 importmodeid " + otherMode);
        String otherModeRefused = "[[error] f7 importmodeid: " + otherMode + " is not in the list its pick shows]";
        assertEquals(host.printed(), otherModeRefused, JobHost.errors(edit).toString());
        host.run("f7 importmodeid " + QueryServiceHelper.queryOne("di_importmode", "id", new QFilter("number", "=", "IM01").toArray()).getLong("id"),
                "item toolbarap btn_save");
        assertTrue(edit.getMessages().toString(), edit.getMessages().toString().contains("\"singlemetric\" 等为必填项"));
        host.run("set singlemetric famount", "item toolbarap btn_save");
        assertEquals(host.printed(), otherModeRefused, JobHost.errors(edit).toString());
        // the base entity page on the scheme runs the same creation again: it adds none
        long schemeId = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "DI01").toArray()).getLong("id");
        AbstractFormView base = host.run("close", "use bcm_dischemelist", "open di_isbaseentlist modelId=" + modelId, "f7 discheme " + schemeId);
        assertEquals(host.printed(), "di_isbaseentlist []", base.getFormId() + " " + JobHost.errors(base));
        DynamicObjectCollection baseEnts = QueryServiceHelper.query("bcm_isbaseentlist", "number,issys", new QFilter("scheme.number", "=", "DI01").toArray(), "number");
        assertEquals("[faccount, famount, forg]", baseEnts.stream().map(row -> row.getString("number")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals(false, baseEnts.get(0).getBoolean("issys"));
        java.util.List<String> rows = new java.util.ArrayList<>();
        base.getModel().getEntryEntity("entryentity").forEach(row -> rows.add(row.getString("number")));
        java.util.Collections.sort(rows);
        assertEquals(host.printed(), "[faccount, famount, forg]", rows.toString());
        // two renamed and saved; then a name another row holds is refused and not saved
        int org = index(base, "forg");
        int amount = index(base, "famount");
        host.run("set name Organisation " + org, "set name Amount " + amount, "item toolbarap btn_save");
        assertEquals(host.printed(), "[Amount, Organisation, faccount]", QueryServiceHelper.query("bcm_isbaseentlist", "name",
                new QFilter("scheme", "=", schemeId).toArray(), "name").stream().map(row -> row.getString("name")).collect(java.util.stream.Collectors.toList()).toString());
        host.run("set name Amount " + index(base, "faccount"), "item toolbarap btn_save");
        assertTrue(host.printed(), base.getMessages().toString().contains("行名称已重复。"));
        assertEquals("faccount", QueryServiceHelper.queryOne("bcm_isbaseentlist", "name", new QFilter("scheme", "=", schemeId).and("number", "=", "faccount").toArray()).getString("name"));
    }

    /**
     * A base entity of a DI scheme on a table of this system deleted on the base entity list (di_isbaseentlist) and added again in a
     * new row (the second of two added, the first left empty) with its table name, which rows already stored keep locked: it is
     * saved with that table name.
     */
    @Test
    public void baseEntityAddedAgainIsSavedWithItsTableName() {
        long modelId = host.newModel();
        long schemeId = tableScheme(modelId);
        AbstractFormView base = host.run("use bcm_dischemelist", "open di_isbaseentlist modelId=" + modelId, "f7 discheme " + schemeId);
        host.run("row entryentity " + index(base, "forg"), "op deleteentry", "item toolbarap btn_save", "newrow entryentity", "newrow entryentity");
        int added = base.getModel().getEntryRowCount("entryentity") - 1;
        host.run("set number forg " + added, "set name Organisation " + added, "set entitynumber t_di_org " + added, "item toolbarap btn_save");
        assertEquals(host.printed(), "Organisation t_di_org", QueryServiceHelper.query("bcm_isbaseentlist", "name,entitynumber",
                new QFilter("scheme", "=", schemeId).and("number", "=", "forg").toArray()).stream()
                .map(row -> row.getString("name") + " " + row.getString("entitynumber")).collect(java.util.stream.Collectors.joining(";")));
    }

    /**
     * The DI scheme list's catalogs (btn_addgroup, btn_editgroup on the picked node open di_schemecatalog_edit): two added under
     * the root, a repeated number and a number with a space refused on the page, one renamed; the tree shows them.
     */
    @Test
    public void schemeCatalogsAddedAndRenamedFromTheSchemeList() {
        long modelId = host.newModel();
        host.run("open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"", "node templatecatalog 方案分类", "click btn_addgroup", "set number C01",
                "set name North", "click btn_ok", "use bcm_dischemelist", "node templatecatalog 方案分类", "click btn_addgroup", "set number C02",
                "set name South", "click btn_ok", "use bcm_dischemelist", "node templatecatalog 方案分类");
        AbstractFormView again = host.run("click btn_addgroup", "set number C01", "set name Again", "click btn_ok");
        assertTrue(host.printed(), again.getFormId().equals("di_schemecatalog_edit") && !again.isClosed() && again.getMessages().contains("[tip] “编码”重复。"));
        host.run("set number \"C 3\"", "click btn_ok");
        assertTrue(host.printed(), again.getMessages().toString().contains("模板编码不可包含半角数字"));
        AbstractFormView list = host.run("close", "node templatecatalog South", "click btn_editgroup", "set name South2", "click btn_ok", "use bcm_dischemelist");
        assertEquals(host.printed(), "[C01 North, C02 South2]", QueryServiceHelper.query("bcm_schemecatalog", "number,name", new QFilter("model", "=", modelId)
                .and("type", "=", "2").and("parent", "!=", 0L).toArray(), "number").stream().map(row -> row.getString("number") + " " + row.getString("name"))
                .collect(java.util.stream.Collectors.toList()).toString());
        assertTrue(host.printed(), list.getControl("templatecatalog").toString().contains("South2"));
    }

    /**
     * The derive rule list opened from its menu (di_derive_rule_list, over di_deriverule): on the scheme picked,
     * two rules added on the rule page (btn_addnew, di_deriverule_edit) with a condition on a column each; a range that is no
     * number on the numeric column and then a repeated number refused; the list shows the two, enables the one picked, and
     * finds nothing to enable when asked again.
     */
    @Test
    public void deriveRulesAddedListedAndEnabled() {
        long modelId = host.newModel();
        long schemeId = tableScheme(modelId);
        host.run("use bcm_dischemelist", "open di_derive_rule_list modelId=" + modelId, "f7 scheme " + schemeId);
        addRule("R01", "Prefix", "forg", "2", "E");
        addRule("R02", "Listed", "faccount", "5", "1001,1002");
        AbstractFormView rule = host.run("item toolbarap btn_addnew", "set number R03", "set name Range");
        int amount = ruleRow(rule, "famount");
        host.run("row entryentity " + amount, "set conditontype \"7\" " + amount, "set conditonvalue x,2 " + amount, "item toolbarap btn_save");
        assertTrue(host.printed(), rule.getMessages().contains("[tip] 第" + (amount + 1) + "行派生条件【条件值】设置错误，无法转换为数值。"));
        host.run("set conditonvalue 1,2 " + amount, "set number R01", "item toolbarap btn_save");
        assertTrue(host.printed(), rule.getMessages().contains("[tip] 编码已重复。"));
        AbstractFormView list = host.run("close", "confirm no", "use di_derive_rule_list");
        assertEquals(host.printed(), "[R01, R02]", numbers(list));
        host.run("select 0", "item toolbarap btn_enable");
        assertEquals(host.printed(), "[R01 true, R02 false]", QueryServiceHelper.query("di_deriverule", "number,status", new QFilter("scheme", "=", schemeId).toArray(), "number")
                .stream().map(row -> row.getString("number") + " " + row.getBoolean("status")).collect(java.util.stream.Collectors.toList()).toString());
        host.run("select 0", "item toolbarap btn_enable");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 无可启用的数据。"));
        assertEquals("[R01 E, R02 1001,1002]", QueryServiceHelper.query("di_deriverule", "number,entryentity.conditonvalue", new QFilter("scheme", "=", schemeId).toArray(), "number")
                .stream().map(row -> row.getString("number") + " " + row.getString("entryentity.conditonvalue")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Derive rules exported from their list (btn_export) and imported again on the page btn_import opens (di_deriveruleimportstart):
     * rules still enabled are refused, once disabled both are imported over the rules kept with their code rules.
     */
    @Test
    public void deriveRulesExportedAndImportedAgain() throws java.io.IOException {
        long modelId = host.newModel();
        long schemeId = tableScheme(modelId);
        host.run("use bcm_dischemelist", "open di_derive_rule_list modelId=" + modelId, "f7 scheme " + schemeId);
        for (String[] rule : new String[][]{{"R01", "forg", "2", "E", "p", "A"}, {"R02", "faccount", "5", "1001,1002", "s", "Z"}}) {
            int row = ruleRow(host.run("item toolbarap btn_addnew", "set number " + rule[0], "set name " + rule[0]), rule[1]);
            host.run("row entryentity " + row, "set conditontype \"" + rule[2] + "\" " + row, "set conditonvalue " + rule[3] + " " + row, "set coderule " + rule[4] + " " + row,
                    "set coderulevalue " + rule[5] + " " + row, "item toolbarap btn_save", "close", "use di_derive_rule_list");
        }
        java.io.File file = java.io.File.createTempFile("rules", ".xlsx");
        AbstractFormView detail = host.run("select 0 1", "item toolbarap btn_export", "download " + file.getPath(), "select 0 1", "item toolbarap btn_enable",
                "item toolbarap btn_import", "upload " + file.getPath(), "click btnok", "click buttonap");
        assertTrue(host.printed(), String.valueOf(detail.getModel().getValue("text")).contains("编码为：[\"R01\",\"R02\"] 的规则已存在且启用，不能导入。"));
        AbstractFormView tip = host.run("close", "close", "close", "use di_derive_rule_list", "select 0 1", "item toolbarap btn_disable", "item toolbarap btn_import",
                "upload " + file.getPath(), "click btnok");
        assertEquals(host.printed(), "text=导入成功2行", String.valueOf(tip.getControl("title")).replaceAll(".*\\] ", ""));
        assertEquals("[R01 E A, R02 1001,1002 Z]", QueryServiceHelper.query("di_deriverule", "number,entryentity.conditonvalue,entryentity.coderulevalue",
                new QFilter("scheme", "=", schemeId).toArray(), "number").stream().filter(row -> row.getString("entryentity.conditonvalue") != null)
                .map(row -> row.getString("number") + " " + row.getString("entryentity.conditonvalue") + " " + row.getString("entryentity.coderulevalue"))
                .collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The V formula's guide page (bcm_vformula) as the formula picker opens it for the V function picked on its function list: V(1)
     * refused as no V formula, its OK with no member refused; the V function's settings hide the organisation (its pick refused)
     * and show the change type, picked on its member list and handed back to the picker as its formula; V("E.E01") opens with the
     * organisation filled in, handed back under its parent's number.
     */
    @Test
    public void vFormulaBuiltOnItsGuidePage() {
        long modelId = host.newModel();
        long e1 = host.newOrg(modelId, "E01", "Org1");
        AbstractFormView guide = host.run("open bcm_formulapicker KEY_MODEL_ID=\"" + modelId + "\"", "set txtadvance_tag V(1)", "click btnformula", "row formulalist 0",
                "click btnok", "op confirm", "f7 bcm_entitymembertree " + e1);
        assertEquals(host.printed(), "bcm_vformula [[error] VFormulaPlugin: KDBizException: v(1) 无效公式, [error] f7 bcm_entitymembertree: the page hides it]",
                guide.getFormId() + " " + JobHost.errors(guide));
        assertTrue(host.printed(), guide.getMessages().contains("[tip] 请至少选择一个成员。"));
        AbstractFormView picker = host.run("f7 bcm_changetypemembertree", "row treeentryentity 1", "click btnok", "use bcm_vformula", "op confirm", "use bcm_formulapicker");
        assertEquals("v(\"CT.EndingBalance\")", picker.getModel().getValue("txtadvance"));
        host.run("set txtadvance_tag V(\"E.E01\")", "click btnformula", "row formulalist 0", "click btnok", "op confirm", "use bcm_formulapicker");
        assertEquals(host.printed(), "v(\"E.Entity_E01\")", picker.getModel().getValue("txtadvance"));
    }

    /**
     * A V formula that the guide page handed back with the organisation under its parent's number (v("E.Entity_E01")) opens on the
     * guide page again with the organisation filled in, and its OK hands it back unchanged.
     */
    @Test
    public void vFormulaOfAnOrganisationUnderItsParentOpensWithTheOrganisation() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1");
        AbstractFormView guide = host.run("open bcm_formulapicker KEY_MODEL_ID=\"" + modelId + "\"", "set txtadvance_tag V(\"E.Entity_E01\")", "click btnformula",
                "row formulalist 0", "click btnok");
        assertEquals(host.printed(), "bcm_vformula [] []", guide.getFormId() + " " + JobHost.errors(guide) + " " + guide.getMessages());
        AbstractFormView picker = host.run("op confirm", "use bcm_formulapicker");
        assertEquals(host.printed(), "v(\"E.Entity_E01\")", picker.getModel().getValue("txtadvance"));
    }

    /**
     * The scheme assignment opened from its menu (di_schemeassign): the scheme ticked on its tree, a
     * distribution without an organisation refused, then two organisations picked and the scheme assigned to both, the second
     * row's organisation shown on the assignment detail (btn_details, bcm_isschemeassigndetail); the member mapping page (di_membermapping) shows the scheme picked there with its simple-mapping tree.
     */
    @Test
    public void schemeAssignedToTwoOrganisations() {
        long modelId = host.newModel();
        long e1 = host.newOrg(modelId, "E01", "Org1");
        long e2 = host.newOrg(modelId, "E02", "Org2");
        long schemeId = tableScheme(modelId);
        AbstractFormView assign = host.run("use bcm_dischemelist", "open di_schemeassign modelId=" + modelId, "node temcatalogtree " + schemeId,
                "check temcatalogtree " + schemeId, "item toolbarap btn_distribute");
        assertTrue(host.printed(), assign.getMessages().contains("[tip] 请选择要分配的组织。"));
        host.run("click btn_selectorg", "node membertreeap " + e1, "click addoneb", "node membertreeap " + e2, "click addoneb", "click btnok",
                "use di_schemeassign", "row dentity 0 1", "item toolbarap btn_distribute");
        assertTrue(host.printed(), assign.getMessages().contains("[success] 分配成功。"));
        assertEquals(host.printed(), "[" + e1 + ", " + e2 + "]", QueryServiceHelper.query("bcm_isschemeassignentity", "entity", new QFilter("scheme", "=", schemeId).toArray(), "entity")
                .stream().map(row -> row.getString("entity")).collect(java.util.stream.Collectors.toList()).toString());
        AbstractFormView detail = host.run("select 1", "click btn_details");
        assertEquals(host.printed(), "bcm_isschemeassigndetail [Org2]", detail.getFormId() + " " + detail.getModel().getEntryEntity("entryentity2").stream()
                .map(row -> row.getString("entity2")).collect(java.util.stream.Collectors.toList()));
        AbstractFormView mapping = host.run("close", "close", "open di_membermapping modelId=" + modelId, "f7 scheme " + schemeId);
        assertEquals(host.printed(), "di_membermapping " + schemeId + " []", mapping.getFormId() + " "
                + ((DynamicObject) mapping.getModel().getValue("scheme")).getLong("id") + " " + JobHost.errors(mapping));
        assertTrue(host.printed(), mapping.getControl("simpletree").toString().contains("维度映射"));
    }

    /**
     * The member mapping page (di_membermapping, from its menu) maps members of DI01: its dimension mappings (one a dimension of the
     * model, made by the scheme's save) get their sources on the mapping list (di_dimmaplist, from its menu; a save before refused), the
     * Organisation's the base entity forg; on the page's Organisation mapping a source member without its target is refused, then
     * U01 mapped to E01 and U02 to E02 are saved.
     */
    @Test
    public void memberMappingMapsTwoMembersOfTheScheme() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1");
        host.newOrg(modelId, "E02", "Org2");
        long schemeId = tableScheme(modelId);
        AbstractFormView dimMaps = host.run("use bcm_dischemelist", "open di_dimmaplist", "f7 scheme " + schemeId, "item toolbarap btn_save");
        assertTrue(host.printed(), dimMaps.getMessages().contains("[error] 目标缺省值和源系统维度不能同时为空，请设置第1行的目标缺省值或者源系统维度。"));
        DynamicObjectCollection rows = dimMaps.getModel().getEntryEntity("entryentity");
        int organisation = -1;
        for (int i = 0; i < rows.size(); i++) {
            boolean isOrganisation = "组织".equals(rows.get(i).getString("tagdim"));
            organisation = isOrganisation ? i : organisation;
            AbstractFormView sources = host.run("row entryentity " + i, "click srcdim");
            DynamicObjectCollection baseEnts = sources.getModel().getEntryEntity("entryentity");
            for (int j = 0; j < baseEnts.size(); j++) {
                if (baseEnts.get(j).getString("number").equals(isOrganisation ? "forg" : "faccount")) {
                    host.run("row entryentity " + j, "click addoneb", "click btnok", "use di_dimmaplist");
                }
            }
        }
        host.run("item toolbarap btn_save");
        assertTrue(host.printed(), dimMaps.getMessages().contains("[success] 保存成功。"));
        long mapping = dimMaps.getModel().getEntryEntity("entryentity").get(organisation).getLong("dimmappingid");
        AbstractFormView page = host.run("close", "use bcm_dischemelist", "open di_membermapping modelId=" + modelId, "f7 scheme " + schemeId, "node simpletree " + mapping,
                "spread commemspread updateCellValue cell=2,4,U01", "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "di_membermapping []", page.getFormId() + " " + JobHost.errors(page));
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请填写第3行目标成员。"));
        assertEquals(0, QueryServiceHelper.query("bcm_isgroupmap", "id", new QFilter("dimmapid", "=", mapping).toArray()).size());
        host.run("spread commemspread updateCellValue cell=2,2,E01", "spread commemspread updateCellValue cell=3,2,E02", "spread commemspread updateCellValue cell=3,4,U02",
                "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertTrue(host.printed(), page.getMessages().contains("[success] 保存成功。"));
        java.util.List<String> saved = new java.util.ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_isgroupmap", "id,dseq,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry.srcmembnumber",
                new QFilter("dimmapid", "=", mapping).toArray(), "dseq")) {
            saved.add(row.getDynamicObjectCollection("isgroupsrcmapentry").get(0).getString("srcmembnumber") + "->"
                    + row.getDynamicObjectCollection("isgrouptargmapentry").get(0).getString("tarmembnumber"));
        }
        assertEquals(host.printed(), "[U01->E01, U02->E02]", saved.toString());
    }

    /**
     * On the member mapping page (as above) a target E01 saved for U01 and then typed over with ignore is saved upper-case, the
     * name beside it too (IGNORE, not E01's name Org1).
     */
    @Test
    public void memberMappingTargetTypedOverWithIgnoreKeepsNoOldName() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E01", "Org1");
        long schemeId = tableScheme(modelId);
        AbstractFormView dimMaps = host.run("use bcm_dischemelist", "open di_dimmaplist", "f7 scheme " + schemeId);
        DynamicObjectCollection rows = dimMaps.getModel().getEntryEntity("entryentity");
        int organisation = -1;
        for (int i = 0; i < rows.size(); i++) {
            boolean isOrganisation = "组织".equals(rows.get(i).getString("tagdim"));
            organisation = isOrganisation ? i : organisation;
            AbstractFormView sources = host.run("row entryentity " + i, "click srcdim");
            DynamicObjectCollection baseEnts = sources.getModel().getEntryEntity("entryentity");
            for (int j = 0; j < baseEnts.size(); j++) {
                if (baseEnts.get(j).getString("number").equals(isOrganisation ? "forg" : "faccount")) {
                    host.run("row entryentity " + j, "click addoneb", "click btnok", "use di_dimmaplist");
                }
            }
        }
        host.run("item toolbarap btn_save");
        long mapping = dimMaps.getModel().getEntryEntity("entryentity").get(organisation).getLong("dimmappingid");
        AbstractFormView page = host.run("close", "use bcm_dischemelist", "open di_membermapping modelId=" + modelId, "f7 scheme " + schemeId, "node simpletree " + mapping,
                "spread commemspread updateCellValue cell=2,2,E01", "spread commemspread updateCellValue cell=2,4,U01", "item toolbarap bar_save",
                "spread commemspread invokePluginMethod invokemethod=actionSave data={}", "spread commemspread updateCellValue cell=2,2,ignore",
                "item toolbarap bar_save", "spread commemspread invokePluginMethod invokemethod=actionSave data={}");
        assertEquals(host.printed(), "di_membermapping []", page.getFormId() + " " + JobHost.errors(page));
        DynamicObject[] saved = BusinessDataServiceHelper.load("bcm_isgroupmap", "id,isgrouptargmapentry.tarmembnumber,isgrouptargmapentry.tarmembname",
                new QFilter("dimmapid", "=", mapping).toArray());
        DynamicObject target = saved[0].getDynamicObjectCollection("isgrouptargmapentry").get(0);
        assertEquals(host.printed(), "1 IGNORE IGNORE", saved.length + " " + target.getString("tarmembnumber") + " " + target.getString("tarmembname"));
    }

    /**
     * The DI scheme list hides its buttons of the DI pages (the user opens each from its menu): each such page opens on the model
     * passed (modelId), none with an error.
     */
    @Test
    public void schemeListButtonsOpenTheirPages() {
        long modelId = host.newModel();
        String[][] buttons = { { "btn_importmode", "di_importmodelist" }, { "btn_base", "di_isbaseentlist" }, { "btn_rule", "di_derive_rule_list" },
                { "btn_assign", "di_schemeassign" }, { "btn_numbermap", "di_membermapping" }, { "btn_collect", "di_executejob" } };
        AbstractFormView list = host.run("open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"");
        for (String[] button : buttons) {
            assertEquals(host.printed(), button[0] + " false", button[0] + " " + list.getVisibleStates().get(button[0]));
            AbstractFormView page = host.run("use bcm_dischemelist", "open " + button[1] + " modelId=" + modelId);
            assertEquals(host.printed(), button[1] + " " + modelId + " []", page.getFormId() + " "
                    + ((DynamicObject) page.getModel().getValue("model")).getLong("id") + " " + JobHost.errors(page));
            host.run("close");
        }
        AbstractFormView catalog = host.run("use bcm_dischemelist", "node templatecatalog 方案分类", "click btn_addgroup");
        assertEquals(host.printed(), "di_schemecatalog_edit 2 []", catalog.getFormId() + " " + catalog.getModel().getValue("type") + " " + JobHost.errors(catalog));
    }

    /**
     * A DI scheme on a service object (data source type 2) wants the object and its source and target systems: the object (entered on
     * its plain page isc_metadata_schema, its group the system Ledger1, isc_srcsys) picked fills sourcesys with its group, the target
     * system is picked in its list, and the scheme is saved with both (the check boxes the type change empties hold false).
     */
    @Test
    public void schemeOnAServiceObjectSavedWithItsSystems() {
        long modelId = host.newModel();
        tableScheme(modelId);
        long[] systems = new long[2];
        for (int i = 0; i < 2; i++) {
            systems[i] = (Long) host.run("use bcm_apphome", "open isc_srcsys", "set number SYS0" + i, "set name System" + i, "op save").getModel().getValue("id");
            host.run("close");
        }
        Object object = host.run("open isc_metadata_schema", "set number OBJ01", "set name Vouchers", "f7 group " + systems[0], "newrow prop_entryentity",
                "set prop_name famount 0", "set prop_label Amount 0", "set data_type decimal 0", "op save").getModel().getValue("id");
        AbstractFormView edit = host.run("close", "open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"", "node templatecatalog 方案分类", "item toolbarap btn_add",
                "set number DI09", "set name Vouchers", "set datasrctype \"2\"", "f7 importmodeid "
                        + QueryServiceHelper.queryOne("di_importmode", "id", new QFilter("number", "=", "IM01").toArray()).getLong("id"),
                "f7 sourceobj " + object, "f7 targetsys " + systems[1], "set singlemetric famount",
                "item toolbarap btn_save");
        assertTrue(host.printed(), edit.getMessages().contains("[success] 保存成功。"));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "sourcesys,targetsys", new QFilter("number", "=", "DI09").toArray());
        assertEquals(host.printed(), systems[0] + " " + systems[1], scheme.getLong("sourcesys") + " " + scheme.getLong("targetsys"));
    }

    /**
     * The scheme list's btn_delete: none picked refused; the assigned DI01 deleted on the confirm page it opens
     * (di_schemedeleteconfirm, with the assigned scheme's message), its assignments with it.
     */
    @Test
    public void schemeDeletedOnTheConfirmPage() {
        long modelId = host.newModel();
        long e1 = host.newOrg(modelId, "E01", "Org1");
        long schemeId = tableScheme(modelId);
        host.run("use bcm_dischemelist", "open di_schemeassign modelId=" + modelId, "node temcatalogtree " + schemeId, "check temcatalogtree " + schemeId,
                "click btn_selectorg", "node membertreeap " + e1, "click addoneb", "click btnok", "use di_schemeassign", "row dentity 0", "item toolbarap btn_distribute", "close");
        AbstractFormView list = host.run("item toolbarap btn_delete");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请勾选一个方案再操作。"));
        AbstractFormView confirm = host.run("node templatecatalog 方案分类", "select 0", "item toolbarap btn_delete");
        assertEquals(host.printed(), "di_schemedeleteconfirm 所选集成方案已分配，确认是否删除？", confirm.getFormId() + " " + String.valueOf(confirm.getControl("labelap2")).replaceAll(".*text=", ""));
        host.run("click btnok");
        assertTrue(host.printed(), list.getMessages().contains("[success] 删除成功。"));
        assertEquals(host.printed(), "[] 0", numbers(list) + " " + QueryServiceHelper.query("bcm_isschemeassignentity", "id", new QFilter("scheme", "=", schemeId).toArray()).size());
    }

    /**
     * A DI scheme's source table (extendstable, a field its entity declares in the header) set with a row index is the header's,
     * empty or not: set with row 1 on a new scheme DI02 before the page has rows, it is taken, and the page makes its four parameter
     * rows; emptied and set again with row 2 while the grid has them, the save checks it (当前数据表不存在。); set with row 3, saved.
     */
    @Test
    public void schemeSourceTableSetWithARowIsTheHeaders() {
        tableScheme(host.newModel());
        AbstractFormView edit = host.run("node templatecatalog 方案分类", "item toolbarap btn_add", "set number DI02", "set name DI02", "set extendstable t_di_src 1");
        assertEquals(host.printed(), "t_di_src 4", edit.getModel().getValue("extendstable") + " " + edit.getModel().getEntryRowCount("entryentity"));
        host.run("set extendstable null", "set extendstable t_no_src 2", "set importmodeid " + QueryServiceHelper.queryOne("di_importmode", "id",
                new QFilter("number", "=", "IM01").toArray()).getLong("id"), "set singlemetric famount", "item toolbarap btn_save");
        assertTrue(host.printed(), edit.getMessages().contains("[tip] 当前数据表不存在。"));
        host.run("set extendstable t_di_src 3", "item toolbarap btn_save");
        assertEquals(host.printed(), "t_di_src", QueryServiceHelper.queryOne("bcm_isscheme", "extendstable", new QFilter("number", "=", "DI02").toArray()).getString("extendstable"));
    }

    /**
     * The DI mapping list's default member picker di_multiselect_f7 (DIDimMemberMulSelectF7, registered before under the chosen
     * number bcm_didimmemberselect), opened by a row's tagdimdefvalue on the row's dimension: none picked and two picked refused
     * (single pick); E02 and DC become the Organisation's and Currency's target defaults, so the save stops at the first row with
     * neither a default nor a source.
     */
    @Test
    public void targetDefaultsPickedOnTheMappingList() {
        long modelId = host.newModel();
        host.newOrg(modelId, "E02", "Org2");
        long schemeId = tableScheme(modelId);
        AbstractFormView dimMaps = host.run("use bcm_dischemelist", "open di_dimmaplist", "f7 scheme " + schemeId);
        DynamicObjectCollection rows = dimMaps.getModel().getEntryEntity("entryentity");
        java.util.Map<String, String> picks = new java.util.LinkedHashMap<>();
        picks.put("组织", "E02");
        picks.put("币种", "DC");
        for (int i = 0; i < rows.size(); i++) {
            String member = picks.get(rows.get(i).getString("tagdim"));
            if (member == null) {
                continue;
            }
            AbstractFormView picker = host.run("row entryentity " + i, "click tagdimdefvalue", "click btn_confirm");
            assertEquals(host.printed(), "di_multiselect_f7", picker.getFormId());
            assertTrue(host.printed(), picker.getMessages().contains("[tip] 没有选择成员，请选择成员后重试。"));
            host.run("row entryentity 0 1", "click btn_confirm");
            assertTrue(host.printed(), picker.getMessages().contains("[tip] 只允许选择 1 条记录。"));
            DynamicObjectCollection members = picker.getModel().getEntryEntity("entryentity");
            for (int j = 0; j < members.size(); j++) {
                if (member.equals(members.get(j).getString("number"))) {
                    host.run("row entryentity " + j, "click btn_confirm", "use di_dimmaplist");
                }
            }
        }
        StringBuilder defaults = new StringBuilder();
        for (DynamicObject row : rows) {
            defaults.append(row.getString("tagdimdefvalue") == null ? "" : row.getString("tagdim") + "=" + row.getString("tagdimdefvalue") + ";");
        }
        assertEquals(host.printed(), "组织=Org2;币种=记账币;", defaults.toString());
        host.run("item toolbarap btn_save");
        assertTrue(host.printed(), dimMaps.getMessages().contains("[error] 目标缺省值和源系统维度不能同时为空，请设置第2行的目标缺省值或者源系统维度。"));
    }

    /**
     * The CM018 setting's page bcm_rptparamconfig (RptParamConfigPlugin, ConfigEnum.CM018's form), opened from the setting's row of
     * the settings list: a delete with no row chosen refused (请先选择操作数据行。); E01 and E02 picked on the organisation picker
     * (addrow) and saved, kept on the setting's rows.
     */
    @Test
    public void cm018OrganisationsKeptOnItsSettingPage() {
        long modelId = host.newModel();
        long e01 = host.newOrg(modelId, "E01", "Org1");
        long e02 = host.newOrg(modelId, "E02", "Org2");
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM018", "set name Param018", "set config \"1\"",
                "op save", "close");
        AbstractFormView page = host.run("open bcm_configsettinglist KEY_MODEL_ID=\"" + modelId + "\"", "tab tabap localparameter", "link number 0",
                "click deleterow");
        assertEquals(host.printed(), "bcm_rptparamconfig", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请先选择操作数据行。"));
        host.run("click addrow", "node membertreeap " + e01, "click addoneb", "node membertreeap " + e02, "click addoneb", "click btnok",
                "use bcm_rptparamconfig", "click btnsave");
        StringBuilder kept = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle("bcm_configsetting", "dentity.num",
                new QFilter("model", "=", modelId).and("number", "=", "CM018").toArray()).getDynamicObjectCollection("dentity")) {
            kept.append(row.getString("num")).append(';');
        }
        assertEquals(host.printed(), "E01;E02;", kept.toString());
    }

    /** A DI scheme DI01 on a table of this system made through the scheme list (the products and an import mode first), back on the list; its id. */
    private long tableScheme(long modelId) {
        // a table of this system (the host's database, which no form here makes)
        kd.bos.db.DB.execute(kd.fi.bcm.common.BCMConstant.DBROUTE, "create table if not exists t_di_src (forg varchar(20), faccount varchar(20), famount decimal(18,2))");
        for (String product : new String[] { "NG", "DI" }) {
            host.run("use bcm_apphome", "open bcm_isproduct", "set number " + product, "set name " + product, "op save", "close");
        }
        host.run("use bcm_apphome", "open bcm_dischemelist KEY_MODEL_ID=\"" + modelId + "\"", "open di_importmodelist modelId=" + modelId, "item toolbarap btn_add",
                "set number IM01", "set name Replace", "set importmode \"1\"", "click btn_ok", "close", "close");
        host.run("node templatecatalog 方案分类", "item toolbarap btn_add", "set number DI01", "set name DI01", "set extendstable t_di_src", "set importmodeid "
                        + QueryServiceHelper.queryOne("di_importmode", "id", new QFilter("number", "=", "IM01").toArray()).getLong("id"),
                "set singlemetric famount", "item toolbarap btn_save", "close");
        return QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "DI01").toArray()).getLong("id");
    }

    /** A derive rule with one condition on the column named, added on the rule page from the derive rule list. */
    private void addRule(String number, String name, String column, String conditionType, String value) {
        AbstractFormView rule = host.run("item toolbarap btn_addnew", "set number " + number, "set name " + name);
        int row = ruleRow(rule, column);
        host.run("row entryentity " + row, "set conditontype \"" + conditionType + "\" " + row, "set conditonvalue " + value + " " + row, "item toolbarap btn_save");
        assertTrue(host.printed(), rule.getMessages().contains("[success] 保存成功。"));
        host.run("close", "use di_derive_rule_list");
    }

    /** The row of the rule page's condition entry that holds the base entity (column) named. */
    private static int ruleRow(AbstractFormView rule, String column) {
        DynamicObjectCollection rows = rule.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (column.equals(QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", new QFilter("id", "=", rows.get(i).getLong("basefield_id")).toArray()).getString("number"))) {
                return i;
            }
        }
        throw new AssertionError(column + " not on the rule page");
    }

    /** The row of the base entity page that holds the number. */
    private static int index(AbstractFormView base, String number) {
        DynamicObjectCollection rows = base.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).getString("number"))) {
                return i;
            }
        }
        return -1;
    }

    private static String numbers(AbstractFormView list) {
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            numbers.add(row.getNumber());
        }
        return numbers.toString();
    }

    /**
     * The link query from a cell to the report that holds it: a template laid out on the template forms with an
     * area of the accounts 1001 and 1002 holds the cell of 1001 (LinkQueryUtil.getLinkParam, as a check's detail
     * links), not one of 9999; a V formula row of the template links to its report (LinkFormulaUtil.getLinkPageParam),
     * a ledger (ACCT) row to no page of this application.
     */
    @Test
    public void cellLinksToTheTemplateThatHoldsIt() {
        long modelId = ReportPageJobTest.reportModel(host);
        long templateId = ReportPageJobTest.laidOutTemplate(host, modelId, "BS01", "Balance", "", ReportPageJobTest.HEADERS, "EC");

        Map<String, String> cell = new HashMap<>();
        cell.put("Account", "1001");
        cell.put("Year", "FY2026");
        Map<String, Object> link = LinkQueryUtil.getLinkParam(modelId, cell, null);
        assertEquals(templateId, link.get("tem"));
        assertEquals(QueryServiceHelper.queryOne("bcm_fymembertree", "id", new QFilter("number", "=", "FY2026").toArray()).getLong("id"), link.get("fyear"));
        cell.put("Account", "9999");
        assertEquals(null, LinkQueryUtil.getLinkParam(modelId, cell, null));

        Map<String, Object> common = new HashMap<>();
        common.put("model", modelId);
        common.put("memberMap", cell);
        assertEquals(templateId, ((Map<?, ?>) LinkFormulaUtil.getLinkPageParam("V", PairList.newWithParam("V(\"A.1001\")", templateId), common).get(0)).get("tem"));
        assertEquals(0, LinkFormulaUtil.getLinkPageParam("ACCT", PairList.newWithParam("ACCT(\"E01\")", (Long) null), common).size());
    }

    /**
     * The fetch types a scheme's mapping may pick (IntegrationUtil.getFetchTypeFilter): a reclassification ledger's
     * scheme the reclassification ones, any other ledger's the others.
     */
    @Test
    public void fetchTypesFollowTheSchemesLedger() {
        for (String product : new String[] { "NGACC_C", "NGACC" }) { // the products entered on their page
            host.run("open bcm_isproduct", "set number " + product, "set name " + product, "op save", "close");
        }
        DynamicObject reclass = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id,number", new QFilter("number", "=", "NGACC_C").toArray());
        DynamicObject ledger = BusinessDataServiceHelper.loadSingle("bcm_isproduct", "id,number", new QFilter("number", "=", "NGACC").toArray());
        // the fetch types: preset data of the platform, which no form here makes
        save(BusinessDataServiceHelper.newDynamicObject("bcm_fetchtype"), "number", "JC");
        save(BusinessDataServiceHelper.newDynamicObject("bcm_fetchtype"), "number", "BAL");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
        scheme.set("issrc", reclass);
        assertEquals("JC", QueryServiceHelper.queryOne("bcm_fetchtype", "number", new QFilter[]{IntegrationUtil.getFetchTypeFilter(scheme)}).getString("number"));
        scheme.set("issrc", ledger);
        assertEquals("BAL", QueryServiceHelper.queryOne("bcm_fetchtype", "number", new QFilter[]{IntegrationUtil.getFetchTypeFilter(scheme)}).getString("number"));
    }

    /**
     * The integration app's source models, opened as its menu opens them (the list bcm_dingmodellist with its bill page
     * bcm_dimodelconfig): two saved from the list's new, a repeated connection tag refused, the list lists both and a
     * delete drops the one picked.
     */
    @Test
    public void sourceModelsSavedOnTheirPageAndListed() {
        host.newModel();
        AbstractFormView list = host.run("list bcm_dimodelconfig bcm_dingmodellist");
        assertEquals("bcm_dingmodellist", list.getFormId());
        for (String tag : new String[] { "NG01", "NG01" }) {
            host.run("use bcm_dingmodellist", "op new", "set datacenter \"1\"", "set apptype \"1\"", "set modelselected M001:Group",
                    "set connecttag " + tag, "op save");
        }
        assertTrue(host.printed(), host.messages().contains("[tip] 连接标记已存在"));
        host.run("set connecttag NG02", "op save");
        host.run("use bcm_dingmodellist", "op refresh", "select 1", "op delete", "op refresh");
        DynamicObjectCollection kept = QueryServiceHelper.query("di_isngmodel", "connecttag,modelnum,modelname", null);
        assertEquals(1, kept.size());
        assertEquals("NG01 M001 Group", kept.get(0).getString("connecttag") + " " + kept.get(0).getString("modelnum") + " "
                + kept.get(0).getString("modelname"));
    }

    /** The source model list's modify with no row picked is refused with its hint (只能选择一条数据。), no page opened. */
    @Test
    public void sourceModelModifiedWithNoRowPickedIsRefused() {
        host.newModel();
        host.run("list bcm_dimodelconfig bcm_dingmodellist", "op new", "set datacenter \"1\"", "set apptype \"1\"",
                "set modelselected M001:Group", "set connecttag NG01", "op save");
        AbstractFormView list = host.run("use bcm_dingmodellist", "op refresh", "op modify");
        assertEquals(host.printed(), "bcm_dingmodellist []", list.getFormId() + " " + JobHost.errors(list));
        assertTrue(host.printed(), list.getMessages().contains("[tip] 只能选择一条数据。"));
    }

    private static DynamicObject save(DynamicObject o, String field, Object value) {
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /**
     * The EAS member map list (the scheme list's btn_easmemmap) exports the rows picked with btn_export, which runs the export
     * plug-in itself (EasMemberMapExportPlugin, registered under the chosen number bcm_easmembermapexport: no page opens it):
     * none picked refused (请选择需要导出的成员映射。); Cash and Bank, imported as the list's import runs its plug-in
     * (EasMemberMapImportPlugin, bcm_easmembermapimport), written below the import template's heading.
     */
    @Test
    public void easMemberMapsExportedFromTheList() throws java.io.IOException {
        long modelId = ReportPageJobTest.reportModel(host);
        TemplateJobTest.newTemplateSheet(host, modelId, "BS01", "Balance");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close", "use bcm_apphome");
        java.io.File sheet = JobHost.workbook(java.io.File.createTempFile("eas", ".xlsx"),
                new String[] { "model.shownumber", "easname", "dimensionnumber", "membernumber", "parentnumber", "tmpnumber", "tmpname", "floatarea" },
                new String[] { "M001", "Cash", "Account", "1001", "Account", "BS01", "Balance", "A1:B3" },
                new String[] { "M001", "Bank", "Account", "1002", "Account", "BS01", "Balance", "A1:B3" });
        AbstractFormView list = host.run("import kd.fi.bcm.formplugin.intergration.EasMemberMapImportPlugin bcm_easmembermap " + sheet.getPath() + " importtype=new",
                "open bcm_isschemelist KEY_MODEL_ID=\"" + modelId + "\" appId=cm", "item toolbarap btn_easmemmap", "item toolbarap btn_export");
        assertEquals("bcm_easmembermaplist", list.getFormId());
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择需要导出的成员映射。"));
        host.run("select 0 1", "item toolbarap btn_export");
        String download = null;
        for (String action : ((kd.bos.mvc.form.ClientViewProxy) list.getService(kd.bos.form.IClientViewProxy.class)).getActions()) {
            download = action.startsWith("download: ") ? action.substring(10) : download;
        }
        assertTrue(host.printed(), download != null);
        StringBuilder rows = new StringBuilder();
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(download);
                org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(in)) {
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                if (row.getRowNum() >= 4) {
                    rows.append(row.getCell(3)).append('=').append(row.getCell(4)).append(';');
                }
            }
        }
        assertEquals("Cash=1001;Bank=1002;", rows.toString());
    }

    /**
     * The preset items' batch setting page bcm_acctcollectconfig (AcctCollectConfigPlugin), opened as the settings list opens a
     * setting's own form, for CM045 (a setting whose preset items ChildConfigEnum defines): an item switched off is saved and
     * logged as disabled; the other, switched off and back on before the save, is not logged.
     */
    @Test
    public void presetItemsSwitchedOffAreSavedAndLogged() {
        long modelId = host.newModel();
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM045", "set name Param045", "set config \"1\"",
                "op save", "close");
        int logged = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class)).getEntries().size();
        AbstractFormView page = host.run("open bcm_acctcollectconfig KEY_MODEL_ID=\"" + modelId + "\" ConfigNumber=CM045", "set isshow false 1",
                "set isshow false 0", "set isshow true 0", "op save");
        assertEquals(host.printed(), "bcm_acctcollectconfig []", page.getFormId() + " " + JobHost.errors(page));
        StringBuilder kept = new StringBuilder();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle("bcm_acctcollectconfig", "entryentity.businesstypevalue,entryentity.isshow",
                new QFilter("model", "=", modelId).and("number", "=", "CM045").toArray()).getDynamicObjectCollection("entryentity")) {
            kept.append(row.getString("businesstypevalue")).append('=').append(row.getBoolean("isshow")).append(';');
        }
        assertEquals("bottomrefresh=true;lockcell=false;", kept.toString());
        StringBuilder logs = new StringBuilder();
        for (kd.bos.log.api.AppLogInfo log : ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(kd.bos.log.api.ILogService.class))
                .getEntries().subList(logged, logged + 1)) {
            logs.append(log.getOpDescription()).append(';');
        }
        assertEquals("M001: 锁定单元格 已禁用。;", logs.toString());
    }

    /**
     * The extended data link (bcm_linkqueryextdimdata, LinkQueryExtDimData) from a cell of the analytics page (its context menu's
     * openExtDataTrace, which LinkExtDataUtil opens the page for): a header cell refused; the data cell's page shows the cell's
     * members and lists the cell's two sync records, and the link is logged as done.
     */
    @Test
    public void extendedDataLinkListsTheSyncRecordsOfTheCell() {
        long modelId = host.newModel();
        String cell = "Entity.Entity,Account.Account,Period.Period,Year.Year,Scenario.Scenario,Currency.DC,Process.Rpt,AuditTrail.ATTotal,"
                + "InternalCompany.InternalCompany,ChangeType.ChangeType,DataSort.Actual,MultiGAAP.PRCGAAP,DataType.Actual";
        // the sync records of the cell's extended data, keyed by the cell as LinkExtDataUtil keys it (nothing in the repo writes them)
        long first = synLog(modelId, cell, "2026-06-01");
        long second = synLog(modelId, cell, "2026-06-02");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "close");
        long actual = DataTypeImportJobTest.importDataTypes(host, modelId, "Actual");
        host.run("use bcm_apphome", "open bcm_analyticssolutiondata model=" + modelId + " type=period", "f7 datatype " + actual,
                "use bcm_analyticssolutiondata", "set filternodatamember false", "use bcm_analyticsdimdesign", "click btn_ok", "use bcm_analyticssolutiondata");
        AbstractFormView analytics = host.run("spread report selectedSpread sels=0,0,1,1 sel=0,0", "spread report invokePluginMethod invokemethod=openExtDataTrace");
        assertEquals(host.printed(), "[tip] 请选择有效的数据区域。", analytics.getMessages().get(analytics.getMessages().size() - 1));
        AbstractFormView page = host.run("spread report selectedSpread sels=1,1,1,1 sel=1,1", "spread report invokePluginMethod invokemethod=openExtDataTrace");
        assertEquals(host.printed(), "bcm_linkqueryextdimdata [] Account|科目 DC|记账币", page.getFormId() + " " + JobHost.errors(page) + " "
                + page.getModel().getValue("account") + " " + page.getModel().getValue("currency"));
        java.util.List<Object> listed = new java.util.ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) page.getControl("billlistap")).getCurrentListAllRowCollection()) {
            listed.add(row.getPrimaryKeyValue());
        }
        assertEquals(host.printed(), "[" + first + ", " + second + "]", listed.toString());
        java.util.List<kd.bos.log.api.AppLogInfo> logs = ((kd.bos.log.api.LocalLogService) kd.bos.service.ServiceFactory.getService(
                kd.bos.log.api.ILogService.class)).getEntries();
        assertEquals("M001: 联查拓展数据成功", logs.get(logs.size() - 1).getOpDescription());
    }

    private long synLog(long modelId, String dimStr, String date) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_extendsynlog");
        log.set("model", BusinessDataServiceHelper.loadSingle(modelId, "bcm_model"));
        log.set("dimstr", dimStr);
        log.set("createdate", java.sql.Date.valueOf(date));
        SaveServiceHelper.save(new DynamicObject[] { log });
        return (Long) log.getPkValue();
    }
}
