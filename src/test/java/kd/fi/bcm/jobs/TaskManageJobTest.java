package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskScheduleHelper;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/** Task management: the explanation of a task catalog (TaskExplainEdit), the task record job (TaskRecordTask) and the
 *  distribution list of the task record wizard (TaskRecordCreatePlugin). */
public class TaskManageJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The explanation task of a task list made on the task settings page opens the explanation page; saving an explanation
     *  stores it, stamps the explain task and tells the task list. */
    @Test
    public void savingAnExplanationStampsTheExplainTask() throws InterruptedException {
        long model = host.newModel();
        host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "click btn_addnew", "set issystaskexplain true",
                "set scenario " + MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"),
                "set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"), "click confirm",
                "use bcm_tasklist");
        DynamicObject config = QueryServiceHelper.queryOne("bcm_taskconfig", "id,taskcatalog,modifytime", new QFilter("tasktype", "=", "2").and("taskcatalog.model", "=", model).toArray());
        Object created = config.get("modifytime"); // the host stamps a save where the entity has learnt its modifier field
        Thread.sleep(2);
        AbstractFormView page = host.run("link name 2 treeentryentity", "set text Close_the_books_first", "op save");

        assertEquals("bcm_taskexplain", page.getFormId());
        assertEquals("[]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.isClosed());
        assertEquals("savesuccess", page.getReturnData());
        DynamicObject explain = BusinessDataServiceHelper.loadSingle("bcm_taskexplain", "text,taskcatalog",
                new QFilter[] { new QFilter("taskcatalog", "=", config.getLong("taskcatalog")) });
        assertNotNull("explanation saved", explain);
        assertEquals("Close_the_books_first", explain.getString("text"));
        DynamicObject stamped = BusinessDataServiceHelper.loadSingle(config.getLong("id"), "bcm_taskconfig");
        assertTrue(stamped.get("modifytime") instanceof Date);
        assertNotEquals(created, stamped.get("modifytime"));
    }

    /** Two task lists of one model on the same year and period (FY2026, M_M01) are both in the task settings' catalog tree. */
    @Test
    public void taskListsOfOneYearAndPeriodAreBothInTheTree() {
        long model = InnerTradeJobTest.newModelWithMonths(host);
        String[] add = { "click btn_addnew", "set scenario " + MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"),
                "set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_M01").getLong("id"), "click confirm", "use bcm_tasklist" };
        host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"");
        host.run(add);
        AbstractFormView list = host.run(add);

        kd.bos.form.control.TreeView tree = list.getControl("taskcatalog");
        kd.bos.dataentity.entity.DynamicObjectCollection catalogs = QueryServiceHelper.query("bcm_taskcatalog", "id", new QFilter("model", "=", model).toArray());
        assertEquals(2, catalogs.size());
        for (DynamicObject catalog : catalogs) {
            assertTrue(host.printed(), tree.showsNode(catalog.getString("id")));
        }
    }

    /** The new task list page's period picker is kept to the user's periods alone, without the year's permission condition. */
    @Test
    public void taskListPeriodPickerCarriesOnlyItsOwnPermissionFilter() {
        long model = host.newModel();
        AbstractFormView page = host.run("open bcm_tasklist KEY_MODEL_ID=\"" + model + "\"", "click btn_addnew");
        assertEquals(1, ((kd.bos.form.field.BasedataEdit) page.getControl("period")).getQFilter().getNests(false).size());
    }

    /** The task record wizard's finish (its exit-guide confirm answered Yes; No saves nothing, a notice without a channel is
     *  refused) saves the task record with the schedule of its planned start; the schedule's run of the task record job starts
     *  the record and rearms its job for the end run. */
    @Test
    public void taskRecordJobStartsTheRecordAndRearmsForTheEnd() {
        long model = host.newModel();
        taskTemplate(model);
        AbstractFormView wizard = wizard(model);
        host.run("set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"),
                "tab guidecontent tabpageap2", "tab guidecontent tabpageap3", "set noticeswitch true", "click btnnext");
        assertTrue(host.printed(), wizard.getMessages().toString().contains("请选择“消息渠道”。"));
        host.run("set noticeswitch false", "set startmode \"2\"", "set begintime 2030-03-01T08:00:00", "set forceclose true",
                "set endtime 2030-03-15T18:30:00", "click btnnext", "confirm no");
        assertFalse(wizard.isClosed());
        assertEquals(0, QueryServiceHelper.query("bcm_taskrecord", "id", null).size());
        AbstractFormView list = host.run("click btnnext", "confirm yes", "use bcm_taskrecordlist");
        assertTrue(host.printed(), wizard.isClosed());
        kd.bos.list.BillList records = (kd.bos.list.BillList) list.getControl("billlistap");
        assertEquals(1, records.getCurrentListAllRowCollection().size());
        kd.bos.entity.datamodel.ListSelectedRow shown = records.getCurrentListAllRowCollection().get(0); // its template, members, status
        assertEquals("TT01 Monthly 0", shown.get("tasktemplate.number") + " " + shown.get("tasktemplate.name") + " " + shown.get("status"));
        assertEquals(3, String.valueOf(shown.get("filtermember")).split("，").length);
        DynamicObject record = QueryServiceHelper.queryOne("bcm_taskrecord", "id,status,scheduleid", null);
        assertEquals("0", record.getString("status"));
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(record.getString("scheduleid"), "sch_schedule");
        Object job = schedule.getDynamicObject("job").getPkValue();
        Calendar end = Calendar.getInstance();
        end.set(2030, Calendar.MARCH, 15, 18, 30, 0);

        // The scheduler runs the schedule's job with its stored parameters.
        host.run("task schedule id=" + schedule.getString("number"));
        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.TaskRecordTask"));

        DynamicObject started = BusinessDataServiceHelper.loadSingle(record.get("id"), "bcm_taskrecord");
        assertEquals("1", started.getString("status"));
        assertTrue(started.get("begintime") instanceof Date);
        DynamicObject rearmed = BusinessDataServiceHelper.loadSingle(job, "sch_job");
        assertTrue(rearmed.getString("params"), rearmed.getString("params").contains("\"operate\":\"end\""));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(schedule.getPkValue(), "sch_schedule");
        assertEquals(TaskScheduleHelper.dateToCron(end.getTime()), plan.getString("plan"));

        // On the list: a running record is not started again; stopped, then started, it asks its close time first.
        host.run("use bcm_taskrecordlist", "select 0", "item toolbarap btn_start");
        assertTrue(host.printed(), list.getMessages().toString().contains("选择的实例中存在已开始的实例，请重新选择。"));
        host.run("item toolbarap btn_stop", "select 0", "item toolbarap btn_start", "set endtime 2030-06-30T18:00:00", "click confirm");
        DynamicObject restarted = BusinessDataServiceHelper.loadSingle(record.get("id"), "bcm_taskrecord");
        assertEquals("1 2030-06-30 18:00:00.0", restarted.getString("status") + " " + restarted.get("endtime"));

        host.run("task kd.fi.bcm.task.TaskRecordTask taskRecordId=\"999\" operate=begin"); // an id naming no task record
        assertTrue(host.printed(), host.printed().contains("failed: kd.bos.exception.KDBizException: 任务记录“999”不存在。"));
    }

    /** A force-closed record started from the list whose close time page is closed without OK stays as it was. */
    @Test
    public void closingTheCloseTimePageLeavesTheRecordNotStarted() {
        long model = host.newModel();
        taskTemplate(model);
        wizard(model);
        host.run("set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"),
                "tab guidecontent tabpageap2", "tab guidecontent tabpageap3", "set startmode \"2\"", "set begintime 2030-03-01T08:00:00",
                "set forceclose true", "set endtime 2030-03-15T18:30:00", "click btnnext", "confirm yes", "use bcm_taskrecordlist");
        AbstractFormView page = host.run("select 0", "item toolbarap btn_start");
        assertEquals("bcm_taskrecord_endtime", page.getFormId());
        host.run("close", "use bcm_taskrecordlist");
        assertEquals(host.printed(), "0", QueryServiceHelper.queryOne("bcm_taskrecord", "status", null).getString("status"));
    }

    /** The planned close time of task records (TaskRecordEndTimePlugin) must be after the latest planned start; a later one is returned. */
    @Test
    public void closeTimeMustFollowTheLatestStart() {
        AbstractFormView page = host.run("open bcm_taskrecord_endtime maxBeginTime=\"2031-01-01 08:00:00\" taskRecordName=Close",
                "set endtime 2030-06-30T18:00:00", "click confirm");
        assertFalse(page.isClosed());
        assertTrue(host.printed(), page.getMessages().toString().contains("2031-01-01 08:00:00"));

        host.run("set endtime 2031-01-02T18:00:00", "click confirm");
        assertTrue(host.printed(), page.isClosed());
        assertEquals(java.sql.Timestamp.valueOf("2031-01-02 18:00:00"), ((Map<?, ?>) page.getReturnData()).get("endtime"));
    }

    /** The task record wizard (bcm_createtaskrecord_new, from the task record list) on a task template made on the template
     *  list: on step 3 it writes its page group's distribution list, a row for each member the template's range takes in, kept
     *  in the table the cleanup task reads; closing a wizard deletes its group's rows and leaves another wizard's. */
    @Test
    public void distributionListRowsPerMemberAndPageGroup() {
        long model = host.newModel();
        long org = host.newOrg(model, "P01", "Group");
        long root = taskTemplate(model);
        String step3 = "set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id");
        AbstractFormView first = wizard(model);
        host.run("click btnnext"); // the next step without a period is refused
        assertTrue(host.printed(), first.getMessages().toString().contains("过滤维度需要全部填写。"));
        host.run(step3, "tab guidecontent tabpageap2");
        AbstractFormView second = wizard(model);
        host.run(step3, "tab guidecontent tabpageap2");
        Set<Long> members = members(second);

        host.run("close");
        assertTrue(second.isClosed());
        assertEquals(Collections.emptySet(), members(second));
        assertEquals(members, members(first));
        Set<Long> range = new HashSet<>(); // Entity and all under it: its preset RateEntity and P01
        QueryServiceHelper.query("bcm_entitymembertree", "id", new QFilter("model", "=", model).toArray()).forEach(m -> range.add(m.getLong("id")));
        assertTrue(range.containsAll(Arrays.asList(root, org)));
        assertEquals(range, members);
        assertEquals(Integer.valueOf(members.size()), DB.query(BCMConstant.DBROUTE,
                "select count(*) from t_bcm_taskcreate_dis where fcreatetime is not null", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    /** A user's task activities: a template of period management, carry and report activities and a task record of it
     *  started through the wizard; the task progress card's baseinfo opens the user's task list on the record (UserTaskListPlugin),
     *  P01's task its task info list (UserTaskInfoListPlugin), whose activities open their pages on the task's members
     *  (TaskOpenMenuHelper.openActMenuPage); the report list is refused by the licence. */
    @Test
    public void taskActivitiesOpenTheirPagesFromTheUsersTaskList() {
        long model = host.newModel();
        host.newOrg(model, "P01", "Group");
        long root = MyTaskJobTest.member("bcm_entitymembertree", model, "Entity").getLong("id");
        host.run("open bcm_tasktemplatelist KEY_MODEL_ID=" + model, "item toolbarap btn_new", "set number TT02", "set name Close",
                "set type \"1\"", "click disdimensionitem", "node membertreeap " + root, "set memrangdecombo 50", "click addoneb",
                "click btnok", "use bcm_tasktemplate", "op save", "set acttype \"1\"", "click btn_addnew", "set acttype \"2\"",
                "set actname Carry", "click btn_addnew", "set acttype \"8\"", "set actname Reports", "item toolbarap btn_save", "item toolbarap btn_enable", "close",
                "open bcm_taskrecordlist KEY_MODEL_ID=" + model);
        long period = MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id");
        wizard(model);
        host.run("set period " + period, "tab guidecontent tabpageap2", "tab guidecontent tabpageap3", "set startmode \"1\"",
                "click btnnext", "confirm yes", "use bcm_apphome", "open bcm_card_taskprogress",
                "set scenario " + MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"), "set period " + period, "click baseinfo");
        assertEquals(host.printed(), "bcm_usertasklist", host.current().getFormShowParameter().getFormId());
        String[] pages = new String[3];
        for (int activity = 0; activity < 3; activity++) {
            host.run("use bcm_usertasklist", "link member.name 2", "link activity.name " + activity);
            pages[activity] = host.current().getFormShowParameter().getFormId();
            if (activity < 2) {
                assertEquals(period, ((DynamicObject) host.current().getModel().getValue("period")).getLong("id"));
            }
        }
        assertEquals("bcm_periodmanageentity bcm_carrylist bcm_usertaskinfolist", String.join(" ", pages));
        assertTrue(host.printed(), host.printed().substring(host.printed().lastIndexOf("link activity.name 2")).contains("No licence is installed"));
    }

    /** The licensed report list's user task tab (behind the licence: bcm_usertasktree opened with the parameters that
     *  TaskReportHelper.refreshUserTaskByImmediate passes) lists the tasks of a record started through the wizard under each
     *  organisation of the scope (all levels below the root), each activity with its status; the show type chosen renames them. */
    @Test
    public void userTaskTreeListsTheActivitiesOfEachOrganisation() {
        long model = host.newModel();
        host.newOrg(model, "P01", "Group");
        long root = MyTaskJobTest.member("bcm_entitymembertree", model, "Entity").getLong("id");
        host.run("open bcm_tasktemplatelist KEY_MODEL_ID=" + model, "item toolbarap btn_new", "set number TT02", "set name Close",
                "set type \"1\"", "click disdimensionitem", "node membertreeap " + root, "set memrangdecombo 50", "click addoneb",
                "click btnok", "use bcm_tasktemplate", "op save", "set acttype \"1\"", "set actname Periods", "click btn_addnew",
                "set acttype \"2\"", "set actname Carry", "item toolbarap btn_save", "item toolbarap btn_enable", "close",
                "open bcm_taskrecordlist KEY_MODEL_ID=" + model);
        long period = MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id");
        wizard(model);
        host.run("set period " + period, "tab guidecontent tabpageap2", "tab guidecontent tabpageap3", "set startmode \"1\"",
                "click btnnext", "confirm yes");
        kd.bos.form.FormShowParameter show = new kd.bos.form.FormShowParameter();
        show.setFormId("bcm_usertasktree");
        show.setParentFormId("bcm_report_list");
        show.setCustomParam("KEY_MODEL_ID", model);
        show.setCustomParam("orgName", "Entity");
        show.setCustomParam("orgId", root);
        show.setCustomParam("orgScope", "alllevel");
        show.setCustomParam("isCycletable", false);
        show.setCustomParam("isCTStatus", true);
        show.setCustomParam("Scenario", MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"));
        show.setCustomParam("Year", MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"));
        show.setCustomParam("Period", period);
        host.run("use bcm_apphome").showForm(show);
        AbstractFormView tree = host.run("use bcm_usertasktree", "print");
        assertEquals("bcm_usertasktree []", tree.getFormId() + " " + JobHost.errors(tree));
        String printed = host.printed();
        assertTrue(printed, printed.contains("nodes=7,") && printed.contains("<- 0: P01 Group \n") && printed.contains(": [进行中] TT02 Close Periods\n"));
        host.run("set showtype \"1\"", "print");
        String renamed = host.printed().substring(printed.length());
        assertTrue(renamed, renamed.contains("<- 0: Group \n") && renamed.contains(": [进行中] Close Periods\n") && !renamed.contains("TT02"));
    }

    /** The wizard's exception tab (TaskRecordCreatePlugin, step 3) opens the template exception page bcm_taskcreate_tpldistrib
     *  (TaskRecordCreateTplDistribPlugin) on the template of TT01's report activity: picked, it gives a row for each organisation
     *  of TT01's range; a delete with no row picked is refused; details (bcm_taskcreate_tpldetail) list the rows picked; the
     *  template check page leaves out the template for an organisation of an exception row. */
    @Test
    public void exceptionTabGivesTheActivityTemplateARowForEachOrganisation() {
        long model = host.newModel();
        TemplateJobTest.newTemplateSheet(host, model, "BS01", "Balance");
        host.run("spread template_spread invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}", "close", "close", "use bcm_apphome");
        long template = QueryServiceHelper.queryOne("bcm_templateentity", "id", new QFilter("number", "=", "BS01").toArray()).getLong("id");
        host.run("open bcm_tasktemplatelist KEY_MODEL_ID=" + model, "item toolbarap btn_new", "set number TT01", "set name Monthly", "set type \"1\"",
                "click disdimensionitem", "node membertreeap " + MyTaskJobTest.member("bcm_entitymembertree", model, "Entity").getLong("id"),
                "set memrangdecombo 50", "click addoneb", "click btnok", "use bcm_tasktemplate", "op save", "click btn_reporttemplate",
                "node temcatalogtree " + template, "click btnok", "use bcm_tasktemplateconfig", "item toolbarap btn_save", "item toolbarap btn_enable",
                "close", "open bcm_taskrecordlist KEY_MODEL_ID=" + model);
        wizard(model);
        AbstractFormView page = host.run("set period " + MyTaskJobTest.member("bcm_periodmembertree", model, "M_YearTotal").getLong("id"),
                "tab guidecontent tabpageap2", "tab checktpltab exceptiontpl", "node temcatalogtree " + template, "check temcatalogtree " + template,
                "click deletedistribution");
        assertEquals("bcm_taskcreate_tpldistrib", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请至少选择一行数据进行操作。"));
        java.util.List<String> rows = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(row -> rows.add(row.getString("entry_number") + " " + row.getString("entry_textname")));
        assertEquals(host.printed(), "[BS01 组织, BS01 汇率组织]", rows.toString());
        AbstractFormView details = host.run("row entryentity 0 1", "click details");
        assertEquals("bcm_taskcreate_tpldetail", details.getFormId());
        assertEquals(host.printed(), 2, details.getModel().getEntryEntity("entryentity").size());
        // The template check page bcm_taskcreate_tplcheck (TaskRecordCreateTplCheckPlugin; the app opens it from a distribution
        // row, the wizard its parent): with RateEntity's exception row deleted, BS01 is left for RateEntity's row, not Entity's.
        host.run("close", "row entryentity 1", "click deletedistribution", "use bcm_createtaskrecord_new");
        StringBuilder left = new StringBuilder();
        for (String number : new String[] {"Entity", "RateEntity"}) {
            long row = QueryServiceHelper.queryOne("bcm_taskcreate_dis", "id", new QFilter("member", "=",
                    MyTaskJobTest.member("bcm_entitymembertree", model, number).getLong("id")).toArray()).getLong("id");
            AbstractFormView check = host.run("open bcm_taskcreate_tplcheck pkId=\"" + row + "\"");
            assertEquals("bcm_taskcreate_tplcheck", check.getFormId());
            left.append(number).append('=').append(((kd.bos.list.BillList) check.getControl("billlistaptpl")).getCurrentListAllRowCollection().size()).append(' ');
            host.run("close");
        }
        assertEquals(host.printed(), "Entity=0 RateEntity=1 ", left.toString());
    }

    /** The task template TT01 made on the template list (a report task for Entity and all under it), enabled; then the task
     *  record list opened. Answers Entity's id. */
    private long taskTemplate(long model) {
        long root = MyTaskJobTest.member("bcm_entitymembertree", model, "Entity").getLong("id");
        host.run("open bcm_tasktemplatelist KEY_MODEL_ID=" + model, "item toolbarap btn_new", "set number TT01", "set name Monthly",
                "set type \"1\"", "click disdimensionitem", "node membertreeap " + root, "set memrangdecombo 50", "click addoneb",
                "click btnok", "use bcm_tasktemplate", "op save", "item toolbarap btn_save", "item toolbarap btn_enable", "close",
                "open bcm_taskrecordlist KEY_MODEL_ID=" + model);
        return root;
    }

    /** A task record wizard opened from the task record list on its template, on step 2 with the scenario and year set. */
    private AbstractFormView wizard(long model) {
        return host.run("use bcm_taskrecordlist", "item toolbarap btn_new", "select 0", "tab guidecontent tabpageap1",
                "set scenario " + MyTaskJobTest.member("bcm_scenemembertree", model, "Scenario").getLong("id"),
                "set year " + MyTaskJobTest.member("bcm_fymembertree", model, "FY2026").getLong("id"));
    }

    /** The members of the distribution list rows of the wizard's page group. */
    private static Set<Long> members(AbstractFormView wizard) {
        Set<Long> members = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_taskcreate_dis", "member",
                new QFilter("groupid", "=", wizard.getPageCache().get("groupId")).toArray())) {
            members.add(row.getLong("member"));
        }
        return members;
    }
}
