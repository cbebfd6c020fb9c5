package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** My tasks (and the task home page bcm_mytaskhome): a task list made on the task settings page (TaskConfListPlugin, TaskCatalogAllEditPlugin), its report task
 *  (TaskConfigPlugin), who the list reaches (bcm_userdistribute, TaskListDisDetailsPlugin), the task card and the task
 *  execution page (CardTaskPlugin, MultiTabReportProcess4TaskPlugin), as launcher/task.txt runs them. */
public class MyTaskJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A report task of a template distributed to an organisation, its list distributed to the user: the task card counts it
     * and its pending count opens the execution page on the report, which refuses an organisation without a currency.
     */
    @Test
    public void distributedTaskListReachesTheTaskCard() {
        long model = host.newModel();
        long org = host.newOrg(model, "P01", "Group");
        host.run("open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog 模板分类", "click btn_addnew", "set number C01",
                "set name Balance", "op save", "use bcm_templatelist", "node templatecatalog Balance", "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name BalanceSheet", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        long catalog = taskList(model);
        host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number T01", "set name Balance", "set tasktype \"3\"",
                "f7 reporttemplates " + template, "op save", "close", "item toolbarap btn_temdistribute", "click selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_template_distribution", "row dentity 0",
                "node temcatalogtree " + template, "item toolbarap btn_distribute", "close");
        distribute(catalog, new Object[] { "bos_user", 1L });

        // the task home page (which the app's home menu shows) counts it too; its done part opens the task list on no done task
        host.run("open bcm_mytaskhome", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[pendingnum] text=1") && host.printed().contains("包含报表1条。"));
        AbstractFormView done = host.run("click done");
        assertEquals("bcm_mytask", done.getFormId());
        assertEquals(0, done.getModel().getEntryEntity("treeentryentity").size());
        host.run("close", "use bcm_tasklist", "open bcm_card_mytask", "print");
        assertTrue(host.printed(), host.printed().contains("control Label[pendingnum] text=1"));
        AbstractFormView execute = host.run("click pendingnum", "print");
        assertEquals("bcm_executetask", execute.getFormId());
        assertTrue(host.printed(), host.printed().contains("_" + org + ": Balance") && host.printed().contains("(1个任务/1张报表)"));
        assertTrue(host.printed(), execute.getMessages().toString().contains("KDBizException: 当前组织“" + org + "”没有默认币别。"));
    }

    /**
     * My tasks' toolbar (MyTaskItemPlugin, a second plug-in of bcm_mytask, opened by the task card's total): the report task's
     * submit is refused while its report is not complete; marked done, its status is done and the list shows it so; unmarked,
     * undone again. A task added on the task settings page while the list is open shows on its refresh.
     */
    @Test
    public void toolbarMarksTheReportTaskDoneAndUndone() {
        long model = host.newModel();
        InnerTradeJobTest.legalOrg(host, model);
        long org = member("bcm_entitymembertree", model, "E01").getLong("id");
        host.run("close", "open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog 模板分类", "click btn_addnew", "set number C01",
                "set name Balance", "op save", "use bcm_templatelist", "node templatecatalog Balance", "item toolbarap btn_addcustomtemplate",
                "set number BS01", "set name BalanceSheet", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        long catalog = taskList(model);
        host.run("row treeentryentity 0", "item toolbarap baritemaddsub", "set number T01", "set name Balance", "set tasktype \"3\"",
                "f7 reporttemplates " + template, "op save", "close", "item toolbarap btn_temdistribute", "click selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_template_distribution", "row dentity 0",
                "node temcatalogtree " + template, "item toolbarap btn_distribute", "close");
        distribute(catalog, new Object[] { "bos_user", 1L });

        AbstractFormView list = host.run("use bcm_tasklist", "open bcm_card_mytask", "click allnum");
        assertEquals("bcm_mytask", list.getFormId());
        AbstractFormView result = host.run("row treeentryentity 2", "item toolbarap btn_commit", "print");
        assertTrue(host.printed(), host.printed().contains("只能上报已完成编制的报表。"));
        host.run("use " + list.getPageId(), "row treeentryentity 2", "item toolbarap itemmark", "use " + list.getPageId());
        String done = QueryServiceHelper.queryOne("bcm_taskstatus", "taskstatus", new QFilter("entity", "=", org).toArray()).getString("taskstatus")
                + " " + list.getModel().getEntryEntity("treeentryentity").get(2).getString("taskstatus");
        host.run("row treeentryentity 2", "item toolbarap itemunmark");
        assertEquals(host.printed(), "bcm_operationresult 1 1 0", result.getFormId() + " " + done + " "
                + QueryServiceHelper.queryOne("bcm_taskstatus", "taskstatus", new QFilter("entity", "=", org).toArray()).getString("taskstatus"));
        // T02's template BS02, distributed to E01: the task page's picker leaves out BS01, T01's
        host.run("open bcm_templatelist KEY_MODEL_ID=" + model, "node templatecatalog Balance", "item toolbarap btn_addcustomtemplate",
                "set number BS02", "set name Notes", "op confirm",
                "spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close",
                "use bcm_templatelist", "node templatecatalog Balance", "select 1", "item toolbarap btn_distribution", "click selectorg",
                "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_template_distribution", "row dentity 0",
                "item toolbarap btn_distribute", "close", "close");
        long notes = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS02").toArray()).getLong("id");
        host.run("use bcm_tasklist", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number T02", "set name Notes",
                "set tasktype \"3\"", "f7 reporttemplates " + notes, "op save", "close", "use " + list.getPageId(), "item toolbarap itemrefresh");
        StringBuilder names = new StringBuilder();
        list.getModel().getEntryEntity("treeentryentity").forEach(row -> names.append(row.getString("taskname")).append(' '));
        assertTrue(names.toString(), names.toString().contains("Notes（共1张报表）。"));
    }

    /** The details (bcm_tasklistdis_details, the task settings' btn_details) list every user the list is distributed to, directly or
     *  through a group, once each, by name. */
    @Test
    public void distributionDetailsListEachUserOnceByName() {
        long model = host.newModel();
        long catalog = taskList(model);
        // users and user groups are the host's data, which no form here makes
        DynamicObject ann = user("Ann");
        DynamicObject bob = user("Bob");
        DynamicObject cid = user("Cid");
        DynamicObject group = named("bos_usergroup", "G1");
        member(group, bob);
        member(group, ann);
        distribute(catalog, new Object[] { "bos_user", cid.getPkValue() }, new Object[] { "bos_usergroup", group.getPkValue() },
                new Object[] { "bos_user", bob.getPkValue() });

        AbstractFormView page = host.run("use bcm_tasklist", "item toolbarap btn_details");

        assertEquals(host.printed(), "bcm_tasklistdis_details []", page.getFormId() + " " + JobHost.errors(page));
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : page.getModel().getEntryEntity("entryentity")) {
            rows.add(row.getString("user"));
        }
        assertEquals("[Ann, Bob, Cid]", rows.toString());
        assertEquals(catalog, ((DynamicObject) page.getModel().getValue("tasklist")).getLong("id"));
        host.run("print"); // its list picker keeps to the model the button passes
        assertTrue(host.printed(), host.printed().contains("[tasklist] field=tasklist, filters=[{\"p\":\"model\",\"cp\":\"=\",\"v\":\"" + model + "\"}]"));
    }

    /** On a model without a task list the details button is refused. */
    @Test
    public void distributionDetailsRefusedWithoutATaskList() {
        long model = host.newModel();
        AbstractFormView page = host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "item toolbarap btn_details");
        assertEquals("bcm_tasklist", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请先新增一个任务列表。"));
    }

    /** The parameter task opens the list's page on the year, period and currency saved; a changed period renames the task. */
    @Test
    public void taskParametersReopenedShowWhatWasSaved() {
        long model = host.newModel();
        taskList(model);
        AbstractFormView page = host.run("link name 1 treeentryentity");
        DynamicObject year = member("bcm_fymembertree", model, "FY2026");
        assertEquals(year.getLong("id"), ((DynamicObject) page.getModel().getValue("year")).getLong("id"));
        assertEquals("EC", ((DynamicObject) page.getModel().getValue("currency")).getString("number"));

        host.run("set period " + member("bcm_periodmembertree", model, "Period").getLong("id"), "click confirm");
        assertEquals(host.printed(), "2026年期间情景本位币", QueryServiceHelper.queryOne("bcm_taskconfig", "name",
                new QFilter("tasktype", "=", "1").toArray()).getString("name"));
    }

    /** The new task list page with its description cleared names itself from its members alone and asks for the description on OK. */
    @Test
    public void clearedDescriptionIsAskedForOnConfirm() {
        long model = host.newModel();
        AbstractFormView page = host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "click btn_addnew",
                "set year " + member("bcm_fymembertree", model, "FY2026").getLong("id"), "set describe null",
                "set scenario " + member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set period " + member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"), "click confirm");
        assertEquals(host.printed(), "bcm_taskcatalogedit [[tip] \"描述\"不可为空。]", page.getFormId() + " " + page.getMessages());
        assertEquals(host.printed(), member("bcm_fymembertree", model, "FY2026").getString("name")
                + member("bcm_periodmembertree", model, "M_YearTotal").getString("name")
                + member("bcm_scenemembertree", model, "Scenario").getString("name") + "本位币", page.getModel().getValue("name"));
    }

    /** The parameter page opened to copy a list's parameters onto a new list (TaskParamEdit, actionname copy) takes the source's currency. */
    @Test
    public void copiedTaskParametersKeepTheCurrency() {
        long model = host.newModel();
        long catalog = taskList(model);
        AbstractFormView copy = host.run("open bcm_taskparam actionname=copy copycatalogid=99 catalogid=" + catalog + " KEY_MODEL_ID=\"" + model + "\"");
        assertEquals(host.printed(), "EC", ((DynamicObject) copy.getModel().getValue("currency")).getString("number"));
    }

    static DynamicObject member(String entity, long model, String number) {
        return QueryServiceHelper.queryOne(entity, "id,name", new QFilter[] { new QFilter("model", "=", model), new QFilter("number", "=", number) });
    }

    /** A task list on the Scenario root, FY2026 and the year total made on the task settings page, left open there; its id. */
    private long taskList(long model) {
        host.run("use bcm_apphome", "open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "click btn_addnew",
                "set scenario " + member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + member("bcm_fymembertree", model, "FY2026").getLong("id"),
                "set period " + member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"), "click confirm", "use bcm_tasklist");
        return QueryServiceHelper.queryOne("bcm_taskcatalog", "id", new QFilter("model", "=", model).toArray()).getLong("id");
    }

    /** The list's distribution made on its page from the task settings: rows of {type, user or group id}. */
    private void distribute(long catalog, Object[]... rows) {
        AbstractFormView page = host.run("use bcm_tasklist", "item toolbarap btn_userdistribute");
        if ("bcm_tasklist".equals(page.getFormId())) { // a list without concrete tasks is distributed once confirmed
            host.run("confirm yes");
        }
        host.run("set taskcatalog " + catalog);
        for (int i = 0; i < rows.length; i++) {
            host.run("newrow userdisentry", "set etype " + rows[i][0] + " " + i, "set eusers " + rows[i][1] + " " + i);
        }
        host.run("op save", "close");
    }

    /** A model made through its form (bcm_model); answers its id. */
    static long model(JobHost host) {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080",
                "op save", "close");
        host.run("open bcm_model", "set shownumber MT01", "set number MT01", "set name Group", "set reporttype 1", "op save", "close");
        return QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "MT01").toArray()).getLong("id");
    }

    static DynamicObject user(String name) {
        DynamicObject user = named("bos_user", name);
        user.set("name", name);
        user.set("email", name + "@example.com");
        SaveServiceHelper.save(new DynamicObject[] { user });
        return user;
    }

    static DynamicObject named(String entity, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    static void member(DynamicObject group, DynamicObject user) {
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bos_usergroupstaff");
        staff.set("usergroup", group);
        staff.set("user", user);
        SaveServiceHelper.save(new DynamicObject[] { staff });
    }
}
