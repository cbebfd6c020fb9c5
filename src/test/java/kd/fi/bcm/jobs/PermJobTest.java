package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Permissions: the role permission query report (BcmRolePermissionListDataRpt) on roles made on the role page, a new permission class (PermissionClassEdit)
 *  and member permissions imported from a sheet (MemberPermImport). */
public class PermJobTest {
    /** The platform's preset view permission item, which the sign-in keeps. */
    private static final String VIEW = "47150e89000000ac";
    /** The platform's preset modify permission item. */
    private static final String MODIFY = "4715a0df000000ac";
    /** The platform's preset delete permission item, which no node of the union permission tree names. */
    private static final String DELETE = "4715e1f1000000ac";
    private final JobHost host = new JobHost().signIn();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restore() {
        host.restore();
    }

    /** The report lists each role's granted items of the apps still installed, by role number. */
    @Test
    public void rolePermissionReportListsGrantsOfInstalledApps() {
        host.newModel();
        // roles get the platform's preset view item (the settings' permitem.<id>) on the role page's tree
        for (String[] role : new String[][] { { "cm", "R02" }, { "cm", "R01" }, { "old", "R03" } }) {
            host.run("use bcm_apphome", "open bcm_perm_role appId=" + role[0], "set number " + role[1], "set name Role_" + role[1],
                    "check tree_funcperm bcm_model|" + VIEW, "op save", "close");
        }

        AbstractFormView page = host.run("open bcm_rolepermission_rpt", "query");

        assertEquals("[]", JobHost.errors(page).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) page.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("number") + " " + row.getString("bizapp") + " " + row.getString("permitem"));
        }
        assertEquals(host.printed(), "[R01 合并报表 查看, R02 合并报表 查看]", rows.toString());
    }

    /**
     * A budget model's administrators: the model administrator page (bcm_modelperm, the list's distribute in the budgeting app)
     * hands the model's users to the budgeting app's EPMPermissionService on save (its stand-in keeps them, eb_modelpermission);
     * distribute with no row picked is refused.
     */
    @Test
    public void budgetModelAdministratorsGoToTheBudgetingApp() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber MEB", "set number MEB", "set name Budget", "set reporttype \"4\"", "op save",
                "close", "close");
        AbstractFormView list = host.run("open bcm_modelpermlist appId=eb", "item toolbarap distribute");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择一条记录进行管理员指定。"));
        host.run("select 0", "item toolbarap distribute", "newrow modelpermentry", "set etype bos_user 1", "set eusers 2 1", "op save", "close");
        List<String> granted = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_modelpermission", "usertype,userid", null, "userid")) {
            granted.add(row.getString("usertype") + " " + row.getLong("userid"));
        }
        assertEquals(host.printed(), "[bos_user 1, bos_user 2]", granted.toString());
    }

    /**
     * A consolidation model's administrators (bcm_modelperm from the model list's distribute in the consolidation app): the user
     * saved gets the administrator roles of the app and of the report app on the model (perm_userrole), the budgeting app none.
     */
    @Test
    public void consolidationModelAdministratorsGetTheAdministratorRoles() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber CM77", "set number CM77", "set name Consolidation", "set reporttype \"1\"",
                "op save", "close", "close");
        long model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "CM77").toArray()).getLong("id");
        host.run("open bcm_modelpermlist appId=cm", "select 0", "item toolbarap distribute", "newrow modelpermentry", "set etype bos_user 1",
                "set eusers 2 1", "op save", "close");
        List<String> roles = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user,role.number,org,dimtype", null, "role.number")) {
            roles.add(row.getLong("user") + " " + row.getString("role.number") + " " + (row.getLong("org") == model) + " " + row.getString("dimtype"));
        }
        assertEquals(host.printed(), "[2 cm_modeladmin true DIM_BCM_MODEL, 2 rpt_modeladmin true DIM_BCM_MODEL] 0", roles + " "
                + QueryServiceHelper.query("eb_modelpermission", "id", null).size());
    }

    /** The role list's showpermport (RoleManagementListPlugin) opens bcm_perm_report: no role picked is refused; the roles picked on its list list their grants. */
    @Test
    public void rolePermissionReportFromTheRoleListListsTheRolesPicked() {
        host.newModel();
        for (String role : new String[] { "R01", "R02" }) {
            host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number " + role, "set name Role_" + role, "f7 bizdomain 11H66HLOX4IC",
                    "check tree_funcperm bcm_model|" + VIEW, "op save", "close");
        }
        List<String> roles = new ArrayList<>();
        QueryServiceHelper.query("perm_role", "id", new QFilter("number", "in", new String[] { "R01", "R02" }).toArray(), "number")
                .forEach(role -> roles.add(role.getString("id")));
        AbstractFormView report = host.run("use bcm_apphome", "open bcm_perm_rolelist appId=cm", "item toolbarap showpermport", "query");
        assertEquals("bcm_perm_report", report.getFormId());
        assertTrue(host.printed(), report.getMessages().contains("[tip] 请输入查询项。"));
        host.run("f7 publicrole " + String.join(",", roles), "query");
        assertEquals(host.printed(), "[]", JobHost.errors(report).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("number") + " " + row.getString("permitem"));
        }
        assertEquals(host.printed(), "[R01 查看, R02 查看]", rows.toString());
    }

    /**
     * The role permission list (bcm_perm_rolepermlist, RolePermListPlugin, from the app's menu) shows the role list in its panel
     * on the model dimension; closing that list closes the page.
     */
    @Test
    public void rolePermissionListShowsTheRolesInItsPanel() {
        host.newModel();
        for (String role : new String[] { "R01", "R02" }) {
            host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number " + role, "set name Role_" + role, "set bizdomain 11H66HLOX4IC",
                    "op save", "close");
        }
        IFormView list = host.run("use bcm_apphome", "open bcm_perm_rolepermlist appId=cm");
        AbstractFormView page = (AbstractFormView) list.getParentView();
        assertEquals("bcm_perm_rolepermlist", page.getFormShowParameter().getFormId());
        List<String> roles = new ArrayList<>();
        for (DynamicObject row : ((kd.bos.list.BillList) list.getControl("billlistap")).getListModel().getQueryResult().getCollection()) {
            roles.add(QueryServiceHelper.queryOne("perm_role", "number", new QFilter("id", "=", row.getPkValue()).toArray()).getString("number"));
        }
        assertEquals(host.printed(), "bos_list [far_modeladmin, fidm_modeladmin, rpt_modeladmin, cm_modeladmin, R01, R02] bcm_model", list.getFormShowParameter().getFormId() + " " + roles + " "
                + list.getFormShowParameter().getCustomParam("FormShowParam_dimension"));
        host.run("close");
        assertTrue(host.printed(), page.isClosed());
    }

    /**
     * The role function permission template list (bcm_perm_roleperm_list, BcmPermRolePermListPlugin; its rows the roles' items
     * kept on the role page) exports the roles' items, a list form's (bcm_templatelist) with its entity; R01's items taken away
     * on its page come back from the file imported (BcmPermRolePermImport, on roles of the app 11H66HLOX4IC and DIM_BCM_MODEL);
     * R02's row, its item held already, is refused.
     */
    @Test
    public void rolePermissionTemplateIsExportedAndImportedBack() throws IOException {
        host.newModel();
        host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number R01", "set name Role_R01", "set bizdomain 11H66HLOX4IC",
                "set dimtypeid DIM_BCM_MODEL", "check tree_funcperm bcm_model|" + VIEW, "check tree_funcperm bcm_templatelist|" + VIEW, "op save", "close");
        host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number R02", "set name Role_R02", "set bizdomain 11H66HLOX4IC",
                "set dimtypeid DIM_BCM_MODEL", "check tree_funcperm bcm_model|" + VIEW, "op save", "close");
        File file = folder.newFile("roleperm.xlsx");
        host.run("use bcm_apphome", "open bcm_perm_roleperm_list appId=cm", "item toolbarap btn_export", "confirm yes", "download " + file);
        assertEquals(host.printed(), "[R01 bcm_model view, - bcm_templatelist view, R02 bcm_model view]",
                sheetRows(file, "roleid.number", "roleperm.entity.number", "roleperm.permitem.number").toString());
        String role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        host.run("use bcm_apphome", "bill bcm_perm_role " + role, "uncheck tree_funcperm bcm_model|" + VIEW, "uncheck tree_funcperm bcm_templatelist|" + VIEW,
                "op save", "close");
        assertEquals(0, items(role).size());
        host.run("use bcm_perm_roleperm_list", "item toolbarap btn_import", "upload " + file, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1\n  control Label[failed] text=1"));
        assertEquals(host.printed(), "[bcm_model view, bcm_templatelist view]", items(role).toString());
    }

    /**
     * Two bills of R01 in the imported role function permission sheet on the same entity (bcm_model view and bcm_model modify)
     * both come to R01.
     */
    @Test
    public void rolePermissionBillsOfOneRoleAndEntityAreAllImported() throws IOException {
        host.newModel();
        host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number R01", "set name Role_R01", "set bizdomain 11H66HLOX4IC",
                "set dimtypeid DIM_BCM_MODEL", "op save", "close");
        File file = JobHost.workbook(folder.newFile("roleperm.xlsx"), new String[] { "perm_roleperm # bcm_perm_roleperm # cm" }, null,
                new String[] { "roleperm.permitem.number", "roleperm.entity.number", "roleperm.bizapp.number", "roleid.number", "number", "name" },
                new String[] { "permitem", "entity", "bizapp", "roleid", "number", "name" },
                new String[] { "view", "bcm_model", "cm", "R01", "", "" },
                new String[] { "modify", "bcm_model", "cm", "R01", "", "" });
        host.run("use bcm_apphome", "open bcm_perm_roleperm_list appId=cm", "item toolbarap btn_import", "upload " + file, "click btnok", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[successall] text=2"));
        String role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        List<String> items = items(role);
        java.util.Collections.sort(items);
        assertEquals(host.printed(), "[bcm_model modify, bcm_model view]", items.toString());
    }

    /**
     * The import grants the group the member's permission in the model and logs the grant; a row of another model is refused. The
     * repeat page (MemberPermRepeatEditPlugin, its groups keeping one id with GroupKeep1) lists a grant stored twice once.
     */
    @Test
    public void memberPermissionsImportedFromASheet() throws IOException {
        long model = MyTaskJobTest.model(host);
        // the user group is the host's data, which no form here makes
        DynamicObject group = named("bos_usergroup", "G1", "Reviewers");
        group.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { group });
        File sheet = sheet(new String[] { "model.shownumber", "dimension.number", "membertype", "member.number", "usertype", "users.number",
                "permission", "range" },
                new String[] { "MT01", "Entity", "bcm_entitymembertree", "Entity", "bos_usergroup", "G1", "2", "10" },
                new String[] { "OTHER", "Entity", "bcm_entitymembertree", "Entity", "bos_usergroup", "G1", "2", "10" });

        // as the member permission page opens it (AbsCommonImport.invokeOperation), in the application
        FormShowParameter start = new FormShowParameter();
        start.setFormId("bcm_batch_bos_importstart");
        start.setAppId("bcm");
        start.setCustomParam("BillFormId", "bcm_memberperm");
        start.setCustomParam("ImportPlugin", "kd.fi.bcm.formplugin.perm.MemberPermImport");
        start.setCustomParam("modelid", model);
        host.current().showForm(start);
        host.run("use bcm_batch_bos_importstart", "upload " + sheet, "click btnok", "print");

        assertTrue(host.printed(), host.printed().contains("control Label[success] text=1"));
        assertTrue(host.printed(), host.printed().contains("control Label[failed] text=1"));
        DynamicObject perm = QueryServiceHelper.queryOne("bcm_memberperm", "users,member,permission",
                new QFilter("model", "=", model).toArray());
        long root = QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", "Entity") }).getLong("id");
        assertEquals(group.getPkValue(), perm.getLong("users"));
        assertEquals(root, perm.getLong("member"));
        assertEquals("2", perm.getString("permission"));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_datapermlog", "modelid,membernumber,permission", new QFilter[0]);
        assertEquals(model, log.getLong("modelid"));
        assertEquals("Entity", log.getString("membernumber"));

        // a second stored copy of the grant (older data may hold one; the import refuses it) is listed once by the repeat page
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_memberperm", "id",
                new QFilter("model", "=", model).toArray()).get("id"), "bcm_memberperm");
        for (String field : new String[] { "model", "dimension", "membertype", "member", "usertype", "users", "username", "permission", "range",
                "iscustomprop" }) {
            copy.set(field, stored.get(field));
        }
        SaveServiceHelper.save(new DynamicObject[] { copy });
        AbstractFormView repeats = host.run("use bcm_apphome", "open bcm_memberperm_repeat", "set usertype bos_usergroup",
                "item toolbarap btn_search");
        assertEquals(host.printed(), "[]", JobHost.errors(repeats).toString());
        DynamicObjectCollection lines = ((kd.bos.list.BillList) repeats.getControl("billlistap")).getListModel().getQueryResult().getCollection();
        assertEquals(host.printed(), "1 Entity 2", lines.size() + " " + lines.get(0).getString("membernumber") + " " + lines.get(0).getString("count"));
    }

    /**
     * On the repeat page (bcm_memberperm_repeat, MemberPermRepeatEditPlugin) a repeated grant whose listed record another user
     * removed meanwhile is deleted with nothing else: the group's other grants stay.
     */
    @Test
    public void repeatedPermissionGoneMeanwhileDeletesNoOtherGrant() throws IOException {
        long model = MyTaskJobTest.model(host);
        DynamicObject group = named("bos_usergroup", "G1", "Reviewers");
        group.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { group });
        File sheet = sheet(new String[] { "model.shownumber", "dimension.number", "membertype", "member.number", "usertype", "users.number",
                "permission", "range" }, new String[] { "MT01", "Entity", "bcm_entitymembertree", "Entity", "bos_usergroup", "G1", "2", "10" },
                new String[] { "MT01", "Entity", "bcm_entitymembertree", "Entity", "bos_usergroup", "G1", "1", "10" });
        FormShowParameter start = new FormShowParameter();
        start.setFormId("bcm_batch_bos_importstart");
        start.setAppId("bcm");
        start.setCustomParam("BillFormId", "bcm_memberperm");
        start.setCustomParam("ImportPlugin", "kd.fi.bcm.formplugin.perm.MemberPermImport");
        start.setCustomParam("modelid", model);
        host.current().showForm(start);
        host.run("use bcm_batch_bos_importstart", "upload " + sheet, "click btnok");
        // a second stored copy of the first grant, as older data may hold one
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_memberperm", "id", new QFilter[] {
                new QFilter("model", "=", model), new QFilter("permission", "=", "2") }).get("id"), "bcm_memberperm");
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
        for (String field : new String[] { "model", "dimension", "membertype", "member", "usertype", "users", "username", "permission", "range",
                "iscustomprop" }) {
            copy.set(field, stored.get(field));
        }
        SaveServiceHelper.save(new DynamicObject[] { copy });
        AbstractFormView repeats = host.run("use bcm_apphome", "open bcm_memberperm_repeat", "set usertype bos_usergroup",
                "item toolbarap btn_search");
        Object listed = ((kd.bos.list.BillList) repeats.getControl("billlistap")).getListModel().getQueryResult().getCollection().get(0).get("id");
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bcm_memberperm", new QFilter("id", "=", listed).toArray());

        host.run("select 0", "item toolbarap btn_del");
        assertEquals(host.printed(), "[] 2", JobHost.errors(repeats) + " "
                + QueryServiceHelper.query("bcm_memberperm", "id", new QFilter("model", "=", model).toArray()).size());
    }

    /**
     * The data permission page (bcm_data_auth_new, DataAuthAddPlugin) assigns a permission class made through its form to a user
     * picked in the user picker, read-write; the user's permission on the class then answers 3 (1, none, before). A save
     * without a class is refused. The member permission report (MemerPermReportListPlugin) lists the user, given a role on the
     * model, read-write on the organisation put in the class on its member page (its limit setting never saved); a query
     * without a member type is refused.
     */
    @Test
    public void dataPermissionAssignedThroughThePage() {
        long model = host.newModel();
        host.run("open bcm_permissionclass model=" + model, "set number PC01", "set name Class1", "click confirm", "use bcm_apphome");
        String permClass = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PC01").toArray()).getString("id");
        String before = kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getDataPermission("2", 0, permClass,
                String.valueOf(model));

        AbstractFormView page = host.run("open bcm_data_auth_new model=" + model, "item toolbarap adduser", "select 1", "click btnok",
                "use bcm_data_auth_new", "click btn_ok");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择要分配的权限类。"));
        host.run("item toolbarap selectauth", "select 0", "click btnok", "use bcm_data_auth_new", "row authentry 0", "set data_auth 3 0",
                "click btn_ok");
        assertTrue(host.printed(), page.isClosed());
        assertEquals("1 3", before + " " + kd.fi.bcm.business.permission.permclass.PermClassEntityHelper.getDataPermission(
                "2", 0, permClass, String.valueOf(model)));

        host.run("use bcm_apphome", "open bcm_cslscheme model=" + model + " isScheme=true", "set number V1", "set name V1",
                "set islegalorgview true", "op save", "close", "use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"",
                "node treeviewap 组织(E)", "node cslschemetree V1", "item toolbarap baritemaddsub", "set number P01", "set name Parent",
                "set permclass " + permClass, "op save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number C01",
                "set name Child", "op save", "close", "close");
        // the manager opened again lists the organisations with their numbers and names; P01 expanded, its child is not added twice
        AbstractFormView manager = host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 组织(E)",
                "node cslschemetree V1", "row treeentryentity 0 expand");
        List<String> orgs = new ArrayList<>();
        for (DynamicObject row : manager.getModel().getEntryEntity("treeentryentity")) {
            orgs.add(row.getString("number") + " " + row.getString("name"));
        }
        assertEquals(host.printed(), "[P01 Parent, C01 Child]", orgs.toString());
        host.run("close", "use bcm_apphome", "open bcm_perm_role appId=cm", "set number R01", "set name Preparer", "op save", "close");
        String role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        host.run("open bcm_user_assignrole FormShowParam_dimension=bcm_model", "set user 2", "newrow list_org", "set dim_identity " + model
                + " 0", "newrow list_role", "set role_number " + role + " 0", "item toolbarap baritem_save", "close");
        AbstractFormView report = host.run("open bcm_memberperm_report", "set model " + model, "query");
        assertTrue(host.printed(), report.getMessages().contains("[tip] 维度成员类型不能为空。"));
        host.run("set membertype Entity", "query");
        assertEquals(host.printed(), "[]", JobHost.errors(report).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("list_username") + " " + row.getString("list_membernumber") + " " + row.getString("list_permsource")
                    + " " + row.getString("list_permstate"));
        }
        assertEquals(host.printed(), "[auditor P01 PC01 3]", rows.toString());

        // the report's user filter, a multi-select, reaches its query with the user picked
        host.run("set user 2", "query");
        assertEquals(host.printed(), "[] [auditor P01]", JobHost.errors(report) + " " + ((ReportList) report.getControl("reportlistap"))
                .getReportModel().getRows().stream().map(row -> row.getString("list_username") + " " + row.getString("list_membernumber"))
                .collect(java.util.stream.Collectors.toList()));
        // the report's datapermlog opens the data permission log (bcm_dataperm_log) on the model, newest first: the class
        // assigned above, and made
        AbstractFormView log = host.run("item toolbarap datapermlog");
        List<String> logs = new ArrayList<>();
        for (DynamicObject row : ((kd.bos.list.BillList) log.getControl("billlistap")).getListModel().getQueryResult().getCollection()) {
            DynamicObject stored = QueryServiceHelper.queryOne("bcm_datapermlog", "modelid,permclassnumber,operate",
                    new QFilter("id", "=", row.getPkValue()).toArray());
            logs.add(stored.getLong("modelid") == model ? stored.getString("permclassnumber") + " " + stored.getString("operate") : "other model");
        }
        assertEquals(host.printed(), "bcm_dataperm_log [PC01 新增数据权限, PC01 新增权限类]", log.getFormId() + " " + logs);
    }

    /**
     * The member permission report's member picker (bcm_multiplememberf7b_per, MultipleMemberF7MemberPermPlugin), refused
     * before a member type is chosen, keeps a member once by its number: C01 shared under P02 is listed twice in its tree,
     * once among the members all added.
     */
    @Test
    public void memberPickerOfTheReportKeepsAMemberOnce() {
        long model = host.newModel();
        long p01 = host.newOrg(model, "P01", "Parent");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 组织(E)", "node cslschemetree VP01",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number C01", "set name Child", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number P02", "set name Parent2", "op save", "close",
                "row treeentryentity 0 expand");
        String p02 = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { new QFilter("model", "=", model),
                new QFilter("number", "=", "P02") }).getString("id");
        host.run("item toolbarap baritemaddshare", "row treeentryentity 1", "node treeright " + p02, "click btngo", "click bar_add", "close");
        AbstractFormView report = host.run("use bcm_apphome", "open bcm_memberperm_report", "set model " + model, "click member");
        assertTrue(host.printed(), report.getMessages().contains("[error] 请先选择成员类型。"));
        AbstractFormView picker = host.run("set membertype Entity", "click member", "click addallb");
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : picker.getModel().getEntryEntity("entryentity1")) {
            numbers.add(row.getString("mnum1"));
        }
        assertEquals(host.printed(), "bcm_multiplememberf7b_per [] [Entity, P01, C01, P02] " + p01,
                picker.getFormId() + " " + JobHost.errors(picker) + " " + numbers + " " + picker.getModel().getEntryEntity("entryentity1").get(1).getLong("mid1"));
    }

    /** The members picked on the member permission report and on the grant report are cleared when another member type is chosen. */
    @Test
    public void reportsClearTheirMembersOnAnotherMemberType() {
        long model = host.newModel();
        host.run("open bcm_memberperm_report", "set model " + model);
        membersClearedOnAnotherMemberType("bcm_memberperm_report");
        host.run("use bcm_apphome", "open bcm_grant_report", "set model " + model, "set entity_query_select \"0\"");
        membersClearedOnAnotherMemberType("bcm_grant_report");
    }

    private void membersClearedOnAnotherMemberType(String report) {
        AbstractFormView page = host.run("set membertype Entity", "click member", "click addallb", "click btnok", "use " + report);
        assertTrue(host.printed(), page.getModel().getValue("member") != null);
        host.run("set membertype Account");
        assertFalse(host.printed(), host.printed().contains("failed:"));
        assertEquals(host.printed(), "[] null", JobHost.errors(page) + " " + page.getModel().getValue("member"));
    }

    /**
     * The dimension manager's dimensionmodifylog opens the member change log (bcm_dimensionmodifylog_li,
     * DimensionModifyLogListPlugin) on the model: C01 shared under P02 and under P03 on the sharing page gives two rows of
     * the model, newest first; both picked are exported, a sheet row each.
     */
    @Test
    public void memberChangeLogListsTheSharesOfTheModel() throws IOException {
        long model = host.newModel();
        host.newOrg(model, "P01", "Parent");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 组织(E)", "node cslschemetree VP01",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number C01", "set name Child", "op save", "close");
        for (String parent : new String[] { "P02", "P03" }) {
            host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + parent, "set name " + parent, "op save", "close");
            host.run("item toolbarap baritemaddshare", "row treeentryentity 1", "node treeright " + QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "id", new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", parent) }).getString("id"),
                    "click btngo", "click bar_add", "close");
        }
        AbstractFormView list = host.run("item toolbarap dimensionmodifylog");
        List<String> rows = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow row : ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bcm_dimensionmodifylog");
            rows.add(log.getString("membernumber") + " " + log.getString("operatename") + " " + log.getLong("model"));
        }
        assertEquals(host.printed(), "bcm_dimensionmodifylog_li [C01 新增共享 " + model + ", C01 新增共享 " + model + "]", list.getFormId() + " " + rows);
        File file = folder.newFile("changes.xlsx");
        host.run("select 0 1", "item toolbarap btn_export", "download " + file);
        assertEquals(host.printed(), "[C01 新增共享, C01 新增共享]", sheetRows(file, "membernumber", "operatename").toString());
    }

    /**
     * The flow step setting's btn_allo opens the approval authority page (bcm_approvalauthorityview, DataAuthMainPagePlugin)
     * on its model, a column for each approval step: a batch with no row picked is refused; the first step ticked on the
     * first data permission row and the second on the other are saved as the steps' ids and read back ticked, each row with
     * its user's name and number and its permission class.
     */
    @Test
    public void approvalAuthorityOpenedFromTheFlowStepSetting() {
        long model = host.newModel();
        host.run("open bcm_permissionclass model=" + model, "set number PC01", "set name Class1", "click confirm", "use bcm_apphome",
                "open bcm_data_auth_new model=" + model, "item toolbarap adduser", "select 0 1", "click btnok", "use bcm_data_auth_new",
                "item toolbarap selectauth", "select 0", "click btnok", "use bcm_data_auth_new", "click btn_ok", "use bcm_apphome",
                "open bcm_flowstepsetting", "set model " + model, "set comscheme merge", "newrow entryentity", "set name Review 0",
                "set flowstatus C 0", "newrow entryentity", "set name Final 1", "set flowstatus D 1", "item toolbarap btn_save");
        AbstractFormView page = host.run("item toolbarap btn_allo", "item toolbarap1 bar_batch");
        assertEquals("bcm_approvalauthorityview", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择要批量操作的数据。"));
        host.run("row entryentity 0", "set level1 true 0", "set level2 true 1", "item toolbarap1 bar_save", "close",
                "use bcm_flowstepsetting", "item toolbarap btn_allo");
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_auth_info", "level1,level2", new QFilter("model", "=", model).toArray(), "id");
        assertEquals(QueryServiceHelper.queryOne("bcm_flowstep", "id", new QFilter("name", "=", "Review").toArray()).getString("id") + " "
                + QueryServiceHelper.queryOne("bcm_flowstep", "id", new QFilter("name", "=", "Final").toArray()).getString("id"),
                rows.get(0).getString("level1") + " " + rows.get(1).getString("level2"));
        assertEquals(Boolean.TRUE, host.current().getModel().getValue("level1", 0));
        assertEquals(Boolean.TRUE, host.current().getModel().getValue("level2", 1));
        assertEquals(host.printed(), "[administrator administrator PC01, auditor auditor PC01]", users(host.current(), "usernumber"));
    }

    /** Each row's user, the field given, and permission class, as a data permission page shows them. */
    private static String users(IFormView page, String field) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("user") + " " + row.getString(field) + " " + row.getString("auth_class"));
        }
        return rows.toString();
    }

    /**
     * The approval authority page's bar_union opens the union permission page (bcm_unionperm, BcmUnionPermPlugin) on its
     * model, its tree the preset nodes (bcm_unionpermtree: stored in code, as no form here makes them): a save with no row
     * clicked is refused; the first data permission row saved without modify, the second without view, each read back; opened
     * again, the page lists each row's user and permission class. The
     * system permission report's unionreport opens the union permission report (bcm_unionperm_report) on its model: refused
     * with the model cleared, it lists the two items left unticked; its item filter offers the tree's items (delete refused),
     * view picked lists view alone.
     */
    @Test
    public void unionPermissionsSavedPerDataPermissionRowAndReported() {
        long model = host.newModel();
        AbstractFormView page = unionPermissionPage(model, "item toolbarap bar_save", "confirm yes");
        assertEquals("bcm_unionperm", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请至少选择一个操作内容。"));
        host.run("row entryentity 0", "uncheck treeviewap 修改", "item toolbarap bar_save", "confirm yes",
                "row entryentity 1", "uncheck treeviewap 查看", "item toolbarap bar_save", "confirm yes");
        List<java.util.Map<String, Boolean>> saved = new ArrayList<>();
        for (DynamicObject auth : BusinessDataServiceHelper.load("bcm_auth_info", "id,entryentity.unionpermid,entryentity.ischeck",
                new QFilter("model", "=", model).toArray(), "id")) {
            saved.add(new java.util.TreeMap<>());
            for (DynamicObject entry : auth.getDynamicObjectCollection("entryentity")) {
                saved.get(saved.size() - 1).put(QueryServiceHelper.queryOne("bcm_unionpermtree", "nodename", new QFilter("id", "=",
                        Long.valueOf(entry.getString("unionpermid"))).toArray()).getString("nodename"), entry.getBoolean("ischeck"));
            }
        }
        assertEquals("[{修改=false, 查看=true}, {修改=true, 查看=false}]", saved.toString());
        // opened again, the page lists each row with its user and permission class
        assertEquals(host.printed(), "[administrator 用户 PC01, auditor 用户 PC01]", users(host.run("close", "item toolbarap1 bar_union"), "usertype"));
        AbstractFormView report = host.run("use bcm_apphome", "open bcm_systemperm_report", "set model " + model, "set queryselect byuser",
                "query", "item toolbarap unionreport", "set model null", "query");
        assertEquals("bcm_unionperm_report", report.getFormId());
        assertTrue(host.printed(), report.getMessages().contains("[tip] 请选择有效体系后进行操作。"));
        host.run("set model " + model, "query");
        List<String> unticked = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            unticked.add(row.getString("username") + " " + row.getString("permitemname") + " " + row.getString("permstatus"));
        }
        assertEquals("[auditor 查看 无权, administrator 修改 无权]", unticked.toString());
        // its permission item filter lists the items of the app's union permission tree: delete refused, view picked lists view alone
        host.run("f7 permitemsel " + DELETE, "f7 permitemsel " + VIEW, "query");
        assertTrue(host.printed(), report.getMessages().contains("[error] f7 permitemsel: " + DELETE + " is not in the list its pick shows"));
        unticked.clear();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            unticked.add(row.getString("username") + " " + row.getString("permitemname") + " " + row.getString("permstatus"));
        }
        assertEquals("[auditor 查看 无权]", unticked.toString());
    }

    /**
     * A union permission row saved again saves (保存成功。, as the first time), with the node ticked and with one
     * unticked, for each of two users; the function permission log lists each node ticked again and each unticked, and the
     * page opened again shows each row as last saved.
     */
    @Test
    public void unionPermissionRowSavedAgainIsSavedAndLogged() {
        long model = host.newModel();
        String[] save = { "item toolbarap bar_save", "confirm yes" };
        AbstractFormView page = unionPermissionPage(model, "row entryentity 0", "uncheck treeviewap 修改", save[0], save[1],
                "row entryentity 1", "uncheck treeviewap 查看", save[0], save[1]);
        page.getMessages().clear();
        host.run("row entryentity 0", "check treeviewap 修改", save[0], save[1], "row entryentity 1", "check treeviewap 查看", save[0], save[1],
                "row entryentity 0", "uncheck treeviewap 查看", save[0], save[1], "row entryentity 1", "uncheck treeviewap 修改", save[0], save[1]);
        assertEquals(host.printed(), 4, page.getMessages().stream().filter("[success] 保存成功。"::equals).count());
        assertEquals("[administrator 查看 联合权限分配, auditor 修改 联合权限分配, administrator 修改 联合权限分配, auditor 查看 联合权限分配, "
                + "administrator 查看 联合权限取消分配, auditor 修改 联合权限取消分配]", unionPermissionLog(model));
        AbstractFormView again = host.run("close", "item toolbarap1 bar_union");
        List<String> shown = new ArrayList<>();
        for (String row : new String[] { "0", "1" }) {
            host.run("row entryentity " + row);
            List<String> checked = ((kd.bos.form.control.TreeView) again.getControl("treeviewap")).getTreeState().getCheckedNodeIds();
            shown.add("查看=" + checked.contains(unionNode(VIEW)) + " 修改=" + checked.contains(unionNode(MODIFY)));
        }
        assertEquals(host.printed(), "[查看=false 修改=true, 查看=true 修改=false]", shown.toString());
    }

    /**
     * A stored unticked node counts as unticked. Each of two users' union permission rows, saved with a node
     * unticked (the first save logs each ticked node, as before), is saved again with nothing changed: the function
     * permission log lists nothing more.
     */
    @Test
    public void unionPermissionRowSavedUnchangedLogsNothing() {
        long model = host.newModel();
        String[] save = { "item toolbarap bar_save", "confirm yes" };
        AbstractFormView page = unionPermissionPage(model, "row entryentity 0", "uncheck treeviewap 修改", save[0], save[1],
                "row entryentity 1", "uncheck treeviewap 查看", save[0], save[1], "row entryentity 0", save[0], save[1], "row entryentity 1", save[0], save[1]);
        assertEquals(host.printed(), 4, page.getMessages().stream().filter("[success] 保存成功。"::equals).count());
        assertEquals("[administrator 查看 联合权限分配, auditor 修改 联合权限分配]", unionPermissionLog(model));
    }

    /** The function permission log's rows of a model, in the order made: user, permission item, operation. */
    private static String unionPermissionLog(long model) {
        List<String> logged = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("bcm_functionpermlog", "usernumber,permitem,operate", new QFilter("modelid", "=", model).toArray(), "id")) {
            logged.add(log.getString("usernumber") + " " + log.getString("permitem") + " " + log.getString("operate"));
        }
        return logged.toString();
    }

    /** The id of the union permission tree's node of a permission item. */
    private static String unionNode(String item) {
        return QueryServiceHelper.queryOne("bcm_unionpermtree", "id", new QFilter("permitemid", "=", item).toArray()).getString("id");
    }

    /**
     * The union permission page on a new model, after the commands given: its tree the preset nodes (bcm_unionpermtree: stored
     * in code, as no form here makes them), class PC01 (an organisation P01 in it) given to the administrator and the auditor
     * on the data permission page, the page opened from the approval authority page's bar_union.
     */
    private AbstractFormView unionPermissionPage(long model, String... commands) {
        // the app's tree is cached as first read (UnionPermCommon); another test's store held other nodes
        kd.fi.bcm.common.cache.GlobalCacheServiceHelper.invalidateCacheByKey(kd.fi.bcm.formplugin.perm.BcmUnionPermPlugin.BcmUnionPermTree.getEntityName() + "cm");
        for (String[] node : new String[][] { { "体系", "0" }, { "查看", VIEW }, { "修改", MODIFY } }) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_unionpermtree");
            row.set("appnumber", "cm");
            row.set("entitynumber", "bcm_model");
            row.set("nodename", node[0]);
            row.set("permitemid", node[1]);
            SaveServiceHelper.save(new DynamicObject[] { row });
        }
        host.run("open bcm_permissionclass model=" + model, "set number PC01", "set name Class1", "click confirm");
        host.newOrg(model, "P01", "Parent", "set permclass " + QueryServiceHelper.queryOne("bcm_permissionclass", "id",
                new QFilter("number", "=", "PC01").toArray()).getString("id"));
        host.run("use bcm_apphome", "open bcm_data_auth_new model=" + model, "item toolbarap adduser", "select 0 1", "click btnok", "use bcm_data_auth_new",
                "item toolbarap selectauth", "select 0", "click btnok", "use bcm_data_auth_new", "click btn_ok", "use bcm_apphome",
                "open bcm_flowstepsetting", "set model " + model, "item toolbarap btn_allo", "item toolbarap1 bar_union");
        return host.run(commands);
    }

    /**
     * The grant page (bcm_grant, GrantFormPlugin) gives the administrator the right to grant class PC01 and the auditor PC02; the
     * grant report (PermGrantAuthReportListPlugin) lists, by class, only the rows of the classes picked in its multi-select
     * filter, and refuses a query without a model. The grant page's query button opens the report (bcm_grant_report) on its model.
     */
    @Test
    public void grantReportListsTheClassesPicked() {
        long model = host.newModel();
        for (String number : new String[] { "PC01", "PC02" }) {
            host.run("open bcm_permissionclass model=" + model, "set number " + number, "set name Class_" + number, "click confirm",
                    "use bcm_apphome");
        }
        host.run("open bcm_grant model=" + model, "item advcontoolbarap adduser", "select 0 1", "click btnok", "use bcm_grant",
                "row userentry 0", "tab tabap perm_class", "click select_perm_clz", "select 0", "click btnok", "use bcm_grant",
                "item toolbarap btn_save", "row userentry 1", "click select_perm_clz", "select 1", "click btnok", "use bcm_grant",
                "item toolbarap btn_save");
        String first = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PC01").toArray()).getString("id");
        String second = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("number", "=", "PC02").toArray()).getString("id");

        AbstractFormView report = host.run("item toolbarap btn_query"); // the grant page's query opens the report on its model
        assertEquals("bcm_grant_report " + model, report.getFormId() + " " + ((DynamicObject) report.getModel().getValue("model")).getPkValue());
        host.run("set entity_query_select \"1\"", "set model null", "query");
        assertTrue(host.printed(), report.getMessages().contains("[tip] 体系不能为空。"));
        host.run("set model " + model, "f7 perm_class " + second, "query");
        assertEquals(host.printed(), "[auditor PC02]", grants(report).toString());
        host.run("f7 perm_class " + first + "," + second, "query");
        assertEquals(host.printed(), "[administrator PC01, auditor PC02]", grants(report).toString());
        assertEquals(host.printed(), "[]", JobHost.errors(report).toString());
    }

    private static List<String> grants(AbstractFormView report) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("list_username") + " " + row.getString("class_num"));
        }
        return rows;
    }

    /**
     * A role given to a user on a model through the role assignment page (bcm_user_assignrole, BcmUserAssignRolePlugin, opened as
     * the model permission list opens it): the user's permission answers grant what the role grants, and the system permission
     * report by user (SystemPermRptData, its rows grouped with GroupConcat) lists the role as the permission's source. The report
     * asks for a model first. The page logs the role given (a model row without a role is logged nothing).
     */
    @Test
    public void roleAssignedThroughThePageGrantsItsPermissions() {
        long model = host.newModel();
        DynamicObject user = named("bos_user", "U2", "Reviewer"); // the user is the host's data, which no form here makes
        // the roles given the model's view and modify on the role page's permission tree (the entities holding data), saved
        // and never put out of use and back: a new role starts enabled
        host.run("open bcm_perm_role appId=cm", "set number R01", "set name Preparer", "set bizdomain 11H66HLOX4IC",
                "check tree_funcperm bcm_model|" + VIEW, "op save", "close");
        host.run("open bcm_perm_role appId=cm", "set number R02", "set name Editor", "set bizdomain 11H66HLOX4IC",
                "check tree_funcperm bcm_model|" + MODIFY, "op save", "close");
        DynamicObject role = BusinessDataServiceHelper.loadSingle("perm_role", "id,number", new QFilter("number", "=", "R01").toArray());
        DynamicObject second = BusinessDataServiceHelper.loadSingle("perm_role", "id,number", new QFilter("number", "=", "R02").toArray());
        long userId = user.getLong("id");
        int before = kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model", model, "cm", "bcm_model", VIEW);

        AbstractFormView page = host.run("open bcm_user_assignrole FormShowParam_dimension=bcm_model", "set user " + userId,
                "newrow list_org", "set dim_identity " + model + " 0", "item toolbarap baritem_save");
        // a model row with no role yet is logged nothing; the role then given is logged once on the model
        boolean loggedWithoutRole = QueryServiceHelper.exists("bcm_functionpermlog", new QFilter("modelid", "=", model).toArray());
        host.run("newrow list_role", "set role_number " + role.getString("id") + " 0", "newrow list_role",
                "set role_number " + second.getString("id") + " 1", "item toolbarap baritem_save");
        assertEquals(host.printed(), "[]", JobHost.errors(page).toString());
        assertEquals("false [U2 角色分配(R01/Preparer), U2 角色分配(R02/Editor)]", loggedWithoutRole + " " + QueryServiceHelper.query(
                "bcm_functionpermlog", "rolenumber,operate", new QFilter("modelid", "=", model).toArray()).stream()
                .map(l -> l.getString("rolenumber") + " " + l.getString("operate")).sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals("0 1", before + " " + kd.bos.servicehelper.permission.PermissionServiceHelper.checkPermission(userId, "bcm_model", model,
                "cm", "bcm_model", VIEW));

        // the report's row limit is a global setting (no model), saved on the settings page
        host.run("use bcm_apphome", "open bcm_configsetting", "set number PSystemPermReportLimit", "set name Limit", "set config \"1000\"",
                "op save", "close");
        AbstractFormView report = host.run("open bcm_systemperm_report", "set model null", "query");
        assertTrue(host.printed(), report.getMessages().contains("[tip] 请选择有效体系后进行操作。"));
        host.run("set model " + model, "set queryselect byuser", "query");
        kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.remove(0L, "PSystemPermReportLimit");
        assertEquals(host.printed(), "[]", JobHost.errors(report).toString());
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("usernumber") + " " + row.getString("permitemname") + " " + row.getString("sourcerole").trim());
        }
        assertEquals(host.printed(), "[U2 查看 R01, U2 修改 R02]", rows.toString());
    }

    /**
     * The model permission list (bcm_modelpermission, ModelPermListPlugin; the app's menu opens it) shows its user list
     * bcm_usergroupuser (BcmUserGroupTreeListPlugin), which hides its clear and copy buttons (btn_clearperm, btn_copyperm), so
     * the roles given on the model stay; a user group's role picker bcm_usergroupaddrole (the host's opener) lists the roles; the
     * direct assignment page as bcm_funperm enables save for another user, and opens as bcm_user_assignperm.
     */
    @Test
    public void userListHidesItsClearAndCopyOfPermissions() {
        long model = host.newModel();
        host.run("open bcm_perm_role appId=cm", "set number R01", "set name Preparer", "set bizdomain 11H66HLOX4IC",
                "check tree_funcperm bcm_model|" + VIEW, "op save", "close");
        String role = BusinessDataServiceHelper.loadSingle("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        for (String user : new String[] { "1", "2" }) { // the stand-in host's administrator and auditor
            host.run("open bcm_user_assignrole FormShowParam_dimension=bcm_model", "set user " + user, "newrow list_org",
                    "set dim_identity " + model + " 0", "newrow list_role", "set role_number " + role + " 0", "item toolbarap baritem_save", "close");
        }
        QFilter given = new QFilter("user", "in", new Long[] { 1L, 2L });
        assertEquals(host.printed(), 2, QueryServiceHelper.query("perm_userrole", "id", given.toArray()).size());
        AbstractFormView list = host.run("open bcm_modelpermission appId=cm", "select 0 1", "item toolbarap btn_clearperm", "item toolbarap btn_copyperm");
        assertEquals("bcm_usergroupuser", list.getFormId());
        assertTrue(host.printed(), list.getMessages().contains("[error] item btn_clearperm: the page hides it")
                && list.getMessages().contains("[error] item btn_copyperm: the page hides it"));
        assertEquals(host.printed(), 2, QueryServiceHelper.query("perm_userrole", "id", given.toArray()).size());
        host.run("use bcm_apphome", "open bcm_usergroupaddrole appId=cm", "print");
        assertTrue(host.printed(), host.printed().contains("bcm_usergroupaddrole") && host.printed().contains("R01 Preparer"));
        assertEquals("bcm_funperm", host.run("use bcm_apphome", "open bcm_funperm appId=cm KEY_MODEL_ID=" + model, "set user 2", "print").getFormId());
        assertTrue(host.printed(), host.printed().contains("enabled: {baritem_save=true}"));
        assertEquals("bcm_user_assignperm", host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model).getFormId());
    }

    /**
     * Pages no code opens, opened as their caller would: My task list as the app menu (an empty page); the template picker
     * base as a picker's caller, BS01 offered and checked; the host role list's assignment pages on a role, saved with no rows.
     */
    @Test
    public void pagesOpenedAsTheirCallersOpenThem() {
        long model = host.newModel();
        assertEquals("bcm_mytasklist", host.run("open bcm_mytasklist KEY_MODEL_ID=" + model).getFormId());
        host.run("use bcm_apphome", "open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog 模板分类", "click btn_addnew",
                "set number C01", "set name Balance", "op save", "use bcm_templatelist", "node templatecatalog Balance",
                "item toolbarap btn_addcustomtemplate", "set number BS01", "set name BalanceSheet", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        assertEquals("bcm_tasktpl_distribution", host.run("use bcm_apphome", "open bcm_tasktpl_distribution KEY_MODEL_ID=" + model
                + " iscycletable=false tpks=[" + template + "] rows=[\"BS01\"]", "print").getFormId());
        assertTrue(host.printed(), host.printed().contains("checked=[" + template + "]"));
        host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number R01", "set name Preparer", "set bizdomain 11H66HLOX4IC", "op save", "close");
        String role = BusinessDataServiceHelper.loadSingle("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        for (String page : new String[] { "bcm_roleorguser", "bcm_roleuserorg" }) {
            AbstractFormView view = host.run("use bcm_apphome", "open " + page + " appId=cm", "set role_number " + role, "item toolbarap bar_save");
            assertEquals(page + " []", view.getFormId() + " " + JobHost.errors(view));
        }
    }

    /**
     * The direct grant page (bcm_user_assignperm: the host's page as BcmUserDirectAssignPermPlugin, with FunPermPlugin) on a model:
     * the auditor given the template list's view (btn_addnode, save) holds it once the host's grant task ends, and the page logs it
     * (直接授权); taken back (btn_delnode, save), it is gone and logged (取消直接授权).
     */
    @Test
    public void directGrantIsLoggedWhenItsTaskEnds() {
        long model = host.newModel();
        host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model, "set user 2", "row orglist 0",
                "check tree_allfunctionperm bcm_templatelist|" + VIEW, "click btn_addnode", "item tbmain baritem_save");
        boolean granted = QueryServiceHelper.exists("perm_userperm", new QFilter[] { new QFilter("user", "=", 2L), new QFilter("org", "=", model),
                new QFilter("entryentity.entitytype", "=", "bcm_templatelist"), new QFilter("entryentity.permitem", "=", VIEW) });
        host.run("click btn_delnode", "item tbmain baritem_save");
        assertEquals(host.printed(), "true false [auditor bcm_templatelist 取消直接授权, auditor bcm_templatelist 直接授权]", granted + " "
                + QueryServiceHelper.exists("perm_userperm", new QFilter("user", "=", 2L).toArray()) + " " + logs(model, "usernumber", "entityname"));
    }

    /**
     * The direct grant page ticks only a node its function tree shows: check (and uncheck) of one it does not show is refused and
     * nothing is given, so the auditor's grant of the template list's view that follows is given and logged (直接授权).
     */
    @Test
    public void directGrantTicksOnlyANodeItsTreeShows() {
        long model = host.newModel();
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model, "set user 2", "row orglist 0",
                "check tree_allfunctionperm shareholder|" + VIEW, "click btn_addnode", "item tbmain baritem_save", "check tree_allfunctionperm bcm_templatelist|"
                + VIEW, "click btn_addnode", "item tbmain baritem_save", "uncheck tree_allfunctionperm operator|" + VIEW);
        assertEquals(host.printed(), "[[error] check tree_allfunctionperm shareholder|" + VIEW + ": the tree has no such node, [error] uncheck tree_allfunctionperm operator|"
                + VIEW + ": the tree has no such node] true [auditor bcm_templatelist 直接授权]", JobHost.errors(page) + " " + QueryServiceHelper.exists("perm_userperm",
                new QFilter[] { new QFilter("user", "=", 2L), new QFilter("entryentity.entitytype", "=", "bcm_templatelist") }) + " " + logs(model, "usernumber", "entityname"));
    }

    /**
     * The direct grant page's function tree lists entities only: after an account's page opened from the dimension manager (its
     * aggoprt declared a text:10, set by the page's default), it offers the account tree and no node named after the declaration.
     */
    @Test
    public void functionTreeOffersNoNodeNamedAfterAFieldDeclaration() {
        long model = host.newModel();
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "close");
        kd.bos.form.control.TreeView tree = host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model)
                .getControl("tree_allfunctionperm");
        assertEquals(host.printed(), "true false", tree.showsNode("bcm_accountmembertree|" + VIEW) + " " + tree.showsNode("text:10|" + VIEW));
    }

    /**
     * The grant page's user rows (bcm_grant: userentry.eusers, a user GrantFormPlugin reads as base data) name no entity: after
     * the auditor's row is added and clicked, the direct grant page's function tree offers no node eusers, and the row holds him.
     */
    @Test
    public void functionTreeOffersNoNodeNamedAfterTheGrantPagesUserField() {
        long model = host.newModel();
        AbstractFormView grant = host.run("open bcm_grant model=" + model, "item advcontoolbarap adduser", "select 1", "click btnok",
                "use bcm_grant", "row userentry 0");
        kd.bos.form.control.TreeView tree = host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model)
                .getControl("tree_allfunctionperm");
        assertEquals(host.printed(), "false auditor", tree.showsNode("eusers|" + VIEW) + " "
                + grant.getModel().getEntryRowEntity("userentry", 0).getDynamicObject("eusers").getString("number"));
    }

    /**
     * Nor after a field a page reads as base data that its entity does not declare: after a task list is distributed to the auditor
     * and its details (bcm_tasklistdis_details, reading the rows' eusers) list him, the tree offers the distribution's entity, no node eusers.
     */
    @Test
    public void functionTreeOffersNoNodeNamedAfterAnUndeclaredFieldAPageReads() {
        long model = host.newModel();
        host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "click btn_addnew",
                "set scenario " + MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"),
                "set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"), "click confirm");
        host.run("use bcm_tasklist", "item toolbarap btn_userdistribute", "confirm yes", "set taskcatalog "
                + QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("model", "=", model).toArray()).getLong("id"), "newrow userdisentry", "set etype bos_user 0", "set eusers 2 0", "op save", "close");
        AbstractFormView details = host.run("item toolbarap btn_details");
        kd.bos.form.control.TreeView tree = host.run("use bcm_apphome", "open bcm_user_assignperm appId=cm KEY_MODEL_ID=" + model)
                .getControl("tree_allfunctionperm");
        assertEquals(host.printed(), "true false auditor", tree.showsNode("bcm_userdistribute|" + VIEW) + " " + tree.showsNode("eusers|" + VIEW)
                + " " + details.getModel().getValue("user", 0));
    }

    /**
     * The role's assignment page by model (bcm_roleorguser: the host's RoleAssignUserPlugin with RoleOrgUserPlugin) gives R01 on
     * the model to the two users of its row, logged for each; opened again on R01 it lists them. By user (bcm_roleuserorg), a
     * user row without a model logs nothing.
     */
    @Test
    public void roleAssignedOnModelsIsLoggedForEachUser() {
        long model = host.newModel();
        host.run("use bcm_apphome", "open bcm_perm_role appId=cm", "set number R01", "set name Preparer", "set bizdomain 11H66HLOX4IC", "op save", "close");
        String role = QueryServiceHelper.queryOne("perm_role", "id", new QFilter("number", "=", "R01").toArray()).getString("id");
        host.run("use bcm_apphome", "open bcm_roleuserorg appId=cm", "set role_number " + role, "newrow userlist", "set user 2 0",
                "set user_id_temp 2 0", "item toolbarap bar_save", "close");
        boolean loggedWithoutModel = QueryServiceHelper.exists("bcm_functionpermlog", new QFilter("modelid", "=", model).toArray());
        host.run("use bcm_apphome", "open bcm_roleorguser appId=cm", "set role_number " + role, "newrow orglist", "set org_id_temp " + model + " 0",
                "newrow userlist", "set user 2 0", "item toolbarap bar_save", "close");
        AbstractFormView page = host.run("use bcm_apphome", "open bcm_roleorguser appId=cm", "set role_number " + role);
        assertEquals(host.printed(), "false 2", loggedWithoutModel + " " + page.getModel().getEntryEntity("orglist").get(0)
                .getDynamicObjectCollection("userlist").get(0).getDynamicObject("user").getPkValue());
        assertEquals(host.printed(), "[auditor 角色分配(R01/Preparer)]", logs(model, "usernumber", "rolenumber").toString());
    }

    /** The function permission log rows of the model: a user's number (either field) and the operation, sorted. */
    private static List<String> logs(long model, String... userFields) {
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("bcm_functionpermlog", "usernumber,rolenumber,entityname,operate", new QFilter("modelid", "=", model).toArray())) {
            String first = log.getString(userFields[0]) == null ? log.getString(userFields[1]) : log.getString(userFields[0]);
            logs.add(first + ("entityname".equals(userFields[1]) ? " " + log.getString("entityname") : "") + " " + log.getString("operate"));
        }
        java.util.Collections.sort(logs);
        return logs;
    }

    /**
     * The data rows of an export sheet (its column keys on the second row, or the third where the first is an import template's tag
     * "name # entity # app"; data from the fifth): the columns' texts, "-" when empty.
     */
    static List<String> sheetRows(File file, String... columns) throws IOException {
        List<String> rows = new ArrayList<>();
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.FileInputStream(file))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            List<String> keys = new ArrayList<>();
            sheet.getRow(sheet.getRow(0).getCell(0).getStringCellValue().contains(" # ") ? 2 : 1).forEach(cell -> keys.add(cell.getStringCellValue()));
            for (int i = 4; i <= sheet.getLastRowNum(); i++) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    org.apache.poi.ss.usermodel.Cell cell = sheet.getRow(i).getCell(keys.indexOf(column));
                    values.add(cell == null || cell.getStringCellValue().isEmpty() ? "-" : cell.getStringCellValue());
                }
                rows.add(String.join(" ", values));
            }
        }
        return rows;
    }

    /** The role's items as the role page keeps them (entity and permission item number). */
    private static List<String> items(String roleId) {
        List<String> items = new ArrayList<>();
        QueryServiceHelper.query("perm_roleperm", "roleperm.entity,roleperm.permitem.number", new QFilter("roleid", "=", roleId).toArray())
                .stream().filter(row -> row.getString("roleperm.permitem.number") != null)
                .forEach(row -> items.add(row.getString("roleperm.entity") + " " + row.getString("roleperm.permitem.number")));
        return items;
    }

    private File sheet(String[]... rows) throws IOException {
        return JobHost.workbook(folder.newFile("memberperm.xlsx"), rows);
    }

    private static DynamicObject named(String entity, String number, String name) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    /**
     * The default permission set on the dimension page (bcm_dimension, from the dimension manager's edit; isuseddataperm no
     * permission) gives a member picked on the member permission page (bcm_memberperm_view, MemberPermEditPlugin, opened by the
     * manager's datapermission button) read-write; the page distributes it
     * to the user picked, and refuses a distribution without a user. Its details button opens the assignment detail
     * (bcm_memberpermdetail_view, MemberPermDetailPlugin) of the picked row.
     */
    @Test
    public void memberPermissionPageFollowsTheDimensionDefault() {
        long model = host.newModel();
        long root = QueryServiceHelper.queryOne("bcm_accountmembertree", "id",
                new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", "Account") }).getLong("id");
        AbstractFormView page = host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 科目(A)", "click btnedit",
                "set isuseddataperm \"3\"", "op save", "close", "item toolbarap datapermission");
        assertEquals("bcm_memberperm_view " + model + " 2", page.getFormId() + " " + ((DynamicObject) page.getModel().getValue("model")).getPkValue()
                + " " + page.getModel().getValue("dimensioncombo")); // on the model and dimension (Account) the manager passes
        host.run("click selectmember", "node membertreeap " + root, "click addoneb", "click btnok", "use bcm_memberperm_view",
                "item toolbarap btn_distribute");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请选择要分配的用户组/用户。"));
        host.run("item toolbarap adduser", "select 1", "click btnok", "use bcm_memberperm_view", "item toolbarap btn_distribute");
        DynamicObject perm = QueryServiceHelper.queryOne("bcm_memberperm", "users,member,permission", new QFilter("model", "=", model).toArray());
        assertEquals(host.printed(), "2 " + root + " 1", perm.getLong("users") + " " + perm.getLong("member") + " " + perm.getString("permission"));
        // the details button shows the picked row's assignment by member (a withdrawal with no row picked is refused)
        AbstractFormView detail = host.run("click deldistribute", "select 0", "click details");
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请先选择操作数据行。"));
        DynamicObject row = detail.getModel().getEntryEntity("memberentry").get(0);
        assertEquals(host.printed(), "bcm_memberpermdetail_view 1 科目 auditor 1", detail.getFormId() + " " + detail.getModel().getEntryRowCount("memberentry")
                + " " + row.getString("member2") + " " + row.getString("user2") + " " + row.get("permission2"));
    }

    /**
     * The dimension member permission report (bcm_memberperm_rpt, MemberPermFormRpt and MemberPermListDataRpt, from the app's
     * menu) refuses a query before a model is chosen, then lists the permissions the member permission page gave the auditor on
     * the Account members (no permission, the opposite of the default), none read-only.
     */
    @Test
    public void memberPermissionReportListsTheGrantsOfTheMemberType() {
        long model = host.newModel();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + model + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1001", "set name Cash", "op save", "close", "item toolbarap datapermission",
                "click selectmember");
        for (String number : new String[] { "Account", "1001" }) {
            host.run("node membertreeap " + QueryServiceHelper.queryOne("bcm_accountmembertree", "id",
                    new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", number) }).getLong("id"), "click addoneb");
        }
        host.run("click btnok", "use bcm_memberperm_view", "item toolbarap adduser", "select 1", "click btnok", "use bcm_memberperm_view",
                "item toolbarap btn_distribute");
        AbstractFormView report = host.run("use bcm_apphome", "open bcm_memberperm_rpt", "query");
        assertTrue(host.printed(), report.getMessages().contains("[tip] 请选择有效体系后进行操作。"));
        host.run("set model " + model, "set membertype bcm_accountmembertree", "query");
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : ((ReportList) report.getControl("reportlistap")).getReportModel().getRows()) {
            rows.add(row.getString("user") + " " + row.getString("membernum") + " " + row.getString("permstatus"));
        }
        host.run("set selectpermstatus \"2\"", "query");
        assertEquals(host.printed(), "bcm_memberperm_rpt [auditor Account 无权, auditor 1001 无权] 0", report.getFormId() + " " + rows + " "
                + ((ReportList) report.getControl("reportlistap")).getReportModel().getRows().size());
    }

    /**
     * A new permission class is stored under its model; a second class of the same number in the model is refused, and one with
     * no number typed too (by its page: its number reads empty untouched). A role with no name is refused on save (the platform's
     * refusal of base data's empty name).
     */
    @Test
    public void newPermissionClassIsStoredOncePerNumber() {
        long model = host.newModel();
        AbstractFormView noNumber = host.run("open bcm_permissionclass model=" + model, "set name Class_PC00", "click confirm");
        assertEquals(host.printed(), "[[error] 权限类编码不允许为空。]", JobHost.errors(noNumber).toString());
        AbstractFormView noName = host.run("close", "open bcm_perm_role appId=cm", "set number RZ3", "op save");
        assertEquals(host.printed(), "[[error] 名称 不能为空]", JobHost.errors(noName).toString());
        assertEquals(0, QueryServiceHelper.query("perm_role", "id", new QFilter("number", "=", "RZ3").toArray()).size());
        AbstractFormView first = host.run("close", "open bcm_permissionclass model=" + model, "set number PC01", "set name Class_PC01", "click confirm");
        assertTrue(host.printed(), first.isClosed());
        assertEquals("success", first.getReturnData());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_permissionclass", "number,model,modifytime",
                new QFilter[] { new QFilter("number", "=", "PC01") });
        assertEquals(model, saved.getDynamicObject("model").getPkValue());

        AbstractFormView second = host.run("use bcm_apphome", "open bcm_permissionclass model=" + model, "set number PC01",
                "set name Class_PC01", "click confirm");
        assertFalse("a duplicate number is refused", second.isClosed());
        assertEquals(1, JobHost.errors(second).size());
        assertEquals(1, QueryServiceHelper.query("bcm_permissionclass", "id", new QFilter[0]).size());
    }
}
