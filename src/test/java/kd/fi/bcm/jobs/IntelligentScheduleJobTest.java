package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.task.CustomizeCheck;

/** IntelligentScheduleTask: the scheduled run asks the plan's own check class before it dispatches the plan. */
public class IntelligentScheduleJobTest {
    private final JobHost host = new JobHost().signIn();

    /** A site's check: records the plan ids it is asked about and lets none through. */
    public static class RefusingCheck implements CustomizeCheck {
        static final List<Long> ASKED = new ArrayList<>();

        @Override
        public boolean check(Long opDataId) {
            ASKED.add(opDataId);
            return false;
        }
    }

    @After
    public void restore() {
        RefusingCheck.ASKED.clear();
        host.restore();
    }

    /**
     * The schedule list (IntellScheduleListPlugin) opens a new plan on its model; the plan's schedule is asked for
     * with an id given to the unsaved plan. The log button opens the plan log list.
     */
    @Test
    public void newPlanAsksForItsScheduleAndTheLogListOpens() {
        long modelId = host.newModel();
        kd.bos.form.AbstractFormView plan = host.run("open bcm_intelschedulelist KEY_MODEL_ID=" + modelId, "item toolbarap1 btn_addnew");
        kd.bos.form.AbstractFormView schedule = host.run("set name Plan1", "click execplan");
        assertEquals("sch_schedule", schedule.getFormId());
        String params = (String) schedule.getFormShowParameter().getCustomParam("paramjsonstr");
        assertEquals(plan.getModel().getDataEntity().getPkValue().toString(),
                com.alibaba.fastjson.JSON.parseObject(params).getString("intelligentSchedulePlanId"));
        kd.bos.form.AbstractFormView log = host.run("close", "close", "use bcm_intelschedulelist", "item toolbarap1 btn_log");
        assertEquals("bcm_intelschedule_logtemp", log.getFormId());
        assertEquals("[]", JobHost.errors(log).toString());
    }

    /** A plan with a step, saved before its schedule is set, is saved without an error (it has no schedule job to stamp). */
    @Test
    public void planSavedBeforeItsScheduleIsSaved() {
        long modelId = host.newModel();
        AbstractFormView plan = host.run("open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number P01",
                "set name Nightly", "click addlabel", "set name Sync", "set dispatchtype basedata", "set laststatus \"0\"", "set resulttype \"1\"",
                "set sendtype \"1\"", "click btn_ok", "use bcm_intelschedule", "op save");
        assertEquals("[]", JobHost.errors(plan).toString());
        assertTrue(host.printed(), host.printed().contains("save: success"));
        assertTrue(QueryServiceHelper.exists("bcm_intelschedule", new QFilter("number", "=", "P01").toArray()));
    }

    /**
     * A plan made on the schedule list: its schedule saved on the host's schedule form (a job of the plan's task), a
     * base-data step added, the plan saved and enabled; the schedule's job, run as its timer would, logs the step; the plan log
     * list shows its executor.
     */
    @Test
    public void savedPlanIsRunByItsSchedule() {
        long modelId = host.newModel();
        host.run("open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number P01",
                "set name Nightly", "click execplan", "set plan \"0 0 2 * * ?\"", "op save", "use bcm_intelschedule",
                "click addlabel", "set name Sync", "set dispatchtype basedata", "set laststatus \"0\"", "set resulttype \"1\"",
                "set sendtype \"1\"", "click btn_ok", "use bcm_intelschedule");
        kd.bos.form.AbstractFormView plan = host.run("op save");
        assertTrue(host.printed(), host.printed().contains("save: success"));
        DynamicObject job = QueryServiceHelper.queryOne("sch_schedule", "job.classname", new QFilter[] {
                new QFilter("id", "=", plan.getModel().getValue("scheduleplanid")) });
        assertEquals("kd.fi.bcm.task.IntelligentScheduleTask", job.getString("job.classname"));

        host.run("close", "use bcm_intelschedulelist", "select 0", "item toolbarap1 btn_enable", "task schedule id=Nightly");

        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "operationname", new QFilter[] {
                new QFilter("plan", "=", plan.getModel().getDataEntity().getPkValue()) });
        assertEquals(1, logs.size());
        assertEquals("Sync", logs.get(0).getString("operationname"));

        kd.bos.form.AbstractFormView logList = host.run("use bcm_intelschedulelist", "item toolbarap1 btn_log");
        assertEquals(host.printed(), "[]", JobHost.errors(logList).toString());
        DynamicObject row = ((kd.bos.list.BillList) logList.getControl("billlistap")).getListModel().getQueryResult().getCollection().get(0);
        assertEquals(QueryServiceHelper.queryOne("bos_user", "name", new QFilter("id", "=", kd.bos.context.RequestContext.get().getCurrUserId())
                .toArray()).getString("name"), row.getString("showexecutor"));

        // deleted from the list once disabled (its OK/Cancel box answered OK, which the list compares with Yes), the plan goes
        // with its schedule: the schedule asked for again is unknown
        kd.bos.form.AbstractFormView list = host.run("close", "use bcm_intelschedulelist", "select 0", "item toolbarap1 btn_disable", "select 0",
                "item toolbarap1 btn_delete", "confirm ok", "task schedule id=Nightly");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 删除成功。"));
        assertFalse(QueryServiceHelper.exists("sch_schedule", new QFilter[] { new QFilter("name", "=", "Nightly") }));
        assertTrue(host.printed(), host.printed().contains("unknown schedule plan Nightly"));
    }

    /** The configured check is asked with the plan id; its refusal ends the run before any step is run. */
    @Test
    public void customCheckIsAskedWithThePlanId() {
        DynamicObject plan = plan();
        host.run("task kd.fi.bcm.task.IntelligentScheduleTask intelligentSchedulePlanId=" + plan.getPkValue()
                + " customizeCheck=" + RefusingCheck.class.getName());

        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.IntelligentScheduleTask"));
        assertEquals("[" + plan.getPkValue() + "]", RefusingCheck.ASKED.toString());
        assertFalse("no step run", QueryServiceHelper.exists("bcm_intelschedule_log", new QFilter[0]));
    }

    /** A step set to run only after a successful step, with no step before it that succeeded, is logged as not run
     *  (the step's parameters notify on success only). */
    @Test
    public void stepWaitingForASuccessIsLoggedAsNotRun() {
        DynamicObject plan = plan();

        host.run("task kd.fi.bcm.task.IntelligentScheduleTask intelligentSchedulePlanId=" + plan.getPkValue());

        assertTrue(host.printed(), host.printed().contains("task done: kd.fi.bcm.task.IntelligentScheduleTask"));
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "plan,operationname,execstatus,desc",
                new QFilter[] { new QFilter("plan", "=", plan.getPkValue()) });
        assertEquals(1, logs.size());
        assertEquals("Merge", logs.get(0).getString("operationname"));
        assertEquals(0, logs.get(0).getInt("execstatus"));
        assertEquals("前一执行操作状态不满足,本次任务不执行", logs.get(0).getString("desc"));
    }

    /**
     * Two calculate steps of a plan, saved, each opened again for editing (row intelscheduleentry, click editoperation): the
     * step page shows the step's name, type, organisation, process and period; each moved to another period and the plan
     * saved again, the plan's run calculates in the new periods (a rule of IRpt logs the members it runs on).
     */
    @Test
    public void savedStepsOpenAgainAndTheRunUsesTheirChanges() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "Org1");
        String script = java.util.Base64.getEncoder().encodeToString(
                "log(ctx.Entity + ' ' + ctx.Period);".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"1\"",
                "click btn_ok", "set number R001", "set name Show", "item toolbarap bar_save", "custom debugcontent return_script_data_save " + script,
                "item toolbarap bar_commit", "custom debugcontent return_script_data_commit " + script, "confirm Yes", "close", "use bcm_apphome",
                "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew", "set number P02", "set name Monthly",
                "f7 executor 1", "click execplan", "set plan \"0 0 3 * * ?\"", "op save", "use bcm_intelschedule");
        String[][] steps = { { "Calc4", "M_M01", "M_M03" }, { "Calc5", "M_M02", "M_M04" } };
        for (String[] step : steps) { // the second step takes the first one's scenario
            host.run("click addlabel");
            host.run(calculateStep(modelId, org, step[0], step[1], step == steps[0] ? "f7 scenario "
                    + MergeControlJobTest.member(modelId, "bcm_scenemembertree", "MRpt") : ""));
        }
        host.run("op save");
        for (int row = 0; row < steps.length; row++) {
            AbstractFormView step = host.run("row intelscheduleentry " + row, "click editoperation");
            assertEquals(host.printed(), "[]", JobHost.errors(step).toString());
            assertEquals(steps[row][0] + " calculate Org1 个别报表 " + steps[row][1], step.getModel().getValue("name") + " "
                    + step.getModel().getValue("dispatchtype") + " " + step.getModel().getValue("entity") + " " + step.getModel().getValue("process")
                    + " " + ((DynamicObject) step.getModel().getValue("period")).getString("number"));
            host.run("f7 period " + MergeControlJobTest.member(modelId, "bcm_periodmembertree", steps[row][2]), "click btn_ok", "use bcm_intelschedule");
        }
        assertEquals(host.printed(), "[]", JobHost.errors(host.run("op save")).toString());
        String log = kd.fi.bcm.business.computing.BizRuleScript.collectLog(() -> host.run("close", "use bcm_intelschedulelist", "select 0",
                "item toolbarap1 btn_enable", "task schedule id=Monthly"));
        assertEquals(host.printed(), "E01 M_M03\nE01 M_M04\n", log);
    }

    /**
     * A new plan's first step picks its scenario freely (its page opens with none, not locked); the second step's page opens with
     * the plan's scenario set and locked, and a step opened again (row intelscheduleentry, click editoperation) shows it locked.
     */
    @Test
    public void laterStepsGetThePlansScenarioLocked() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long org = host.newOrg(modelId, "E01", "Org1");
        long scenario = MergeControlJobTest.member(modelId, "bcm_scenemembertree", "MRpt");
        AbstractFormView first = host.run("open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew",
                "set number P03", "set name Budget", "click addlabel");
        assertEquals("null null", first.getModel().getValue("scenario") + " " + first.getEnableStates().get("scenario"));
        host.run(calculateStep(modelId, org, "Calc6", "M_M01", "f7 scenario " + scenario));
        AbstractFormView second = host.run("click addlabel");
        assertEquals(scenario + " false", second.getModel().getValue("scenario_id") + " " + second.getEnableStates().get("scenario"));
        host.run(calculateStep(modelId, org, "Calc7", "M_M02", ""));
        AbstractFormView reopened = host.run("row intelscheduleentry 0", "click editoperation");
        assertEquals(scenario + " false", reopened.getModel().getValue("scenario_id") + " " + reopened.getEnableStates().get("scenario"));
    }

    /** Fills the step page just opened as a calculate step (the scenario's pick, or ""), over the organisation and IRpt in
     *  FY2026 and the period, and OKs it, back on the plan. */
    private static String[] calculateStep(long modelId, long org, String name, String period, String scenarioPick) {
        return new String[] { "set name " + name, "set dispatchtype calculate", "set laststatus \"0\"", "set resulttype \"1\"",
                "set sendtype \"1\"", "click entity", "node membertreeap " + org, "click addoneb", "click btnok", "use bcm_dispatchparam",
                scenarioPick, "f7 year " + MergeControlJobTest.member(modelId, "bcm_fymembertree", "FY2026"),
                "f7 period " + MergeControlJobTest.member(modelId, "bcm_periodmembertree", period), "click process",
                "node membertreeap " + MergeControlJobTest.member(modelId, "bcm_processmembertree", "IRpt"), "click addoneb", "click btnok",
                "use bcm_dispatchparam", "click btn_ok", "use bcm_intelschedule" };
    }

    /** An enabled plan of a model, valid until tomorrow, with one step: seq 2, run only after a success. */
    private static DynamicObject plan() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "IS01");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject stepParams = BusinessDataServiceHelper.newDynamicObject("bcm_dspparamentity");
        stepParams.set("resulttype", "1");
        SaveServiceHelper.save(new DynamicObject[] { stepParams });
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bcm_intelschedule");
        plan.set("number", "ISP01");
        plan.set("name", "Nightly");
        plan.set("model", model);
        plan.set("isenable", "1");
        plan.set("enddate", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        DynamicObjectCollection steps = plan.getDynamicObjectCollection("intelscheduleentry");
        DynamicObject step = steps.addNew();
        step.set("seq", 2);
        step.set("execstrategy", "1");
        step.set("execoperation", "9");
        step.set("operationname", "Merge");
        step.set("execparamid", stepParams.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { plan });
        return plan;
    }
}
