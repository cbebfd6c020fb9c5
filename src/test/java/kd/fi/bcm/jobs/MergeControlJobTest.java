package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;

/** Merge control: the confirm dialog before a merge calculation (bcm_mergecalconfirm, MergeCalConfirmPlugin). */
public class MergeControlJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * A one-key merge from the merge control list (bcm_mergecontrollist, MergeControlListPlugin) through its confirm:
     * the parent's merge process cells are its children's adjusted report cells summed, its status is calculated and
     * the merge run is recorded as done.
     */
    @Test
    public void oneKeyMergeSumsTheChildrenIntoTheParent() {
        long modelId = groupInEuro(host);
        runRule(host, modelId, "G51", "save('A@1001,BP@EIRpt', 30);");
        runRule(host, modelId, "G52", "save('A@1001,BP@EIRpt', 12); save('A@1001,BP@ERAdj', -2);");
        long parentId = member(modelId, "bcm_entitymembertree", "G50");

        // the list on G50, its row chosen
        AbstractFormView list = host.run(mergeList(modelId));
        int row = list.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("number")).collect(java.util.stream.Collectors.toList()).indexOf("G50");
        host.run("row treeentryentity " + row, "item mergetoolbarap onekeymerge", "click btn_ok");

        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Process", "Account");
        select.addFilter("Process", new String[] { "CS" });
        select.addMeasures("FMONEY");
        assertEquals("{G50|CS|1001=40}", OlapServiceHelper.queryData(select, "M001").toString());
        assertEquals("B", QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "calculatestatus", new QFilter("entity", "=", parentId).toArray()).getString("calculatestatus"));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", null).getString("fstatus"));
    }

    /** The row chosen without children (G52 under G50) is no merge organisation: its one-key merge is refused; G50's is confirmed. */
    @Test
    public void aLeafIsNotMerged() {
        long modelId = groupInEuro(host);
        AbstractFormView list = host.run(mergeList(modelId));
        host.run("row treeentryentity 2", "item mergetoolbarap onekeymerge");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 组织 G52 没有下级组织，不能执行执行一键合并。"));
        assertEquals("bcm_mergeoneconfirm", host.run("row treeentryentity 0", "item mergetoolbarap onekeymerge").getFormId());
    }

    /**
     * The display setting (item showconfig -> bcm_showconfig, ShowConfigPlugin): table display lists the rows flat with the
     * export shown, tree display hides it again; without scenario, year and period it is refused.
     */
    @Test
    public void displaySettingShowsTheListAsTableOrTree() {
        long modelId = groupInEuro(host);
        String[] open = mergeList(modelId);
        AbstractFormView list = host.run(open[0], open[1], "item mergetoolbarap showconfig");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 体系、情景、财年、期间不能为空。"));
        host.run(open[2], open[3], open[4], open[5]);
        assertEquals("bcm_showconfig", host.run("item mergetoolbarap showconfig").getFormId());
        host.run("set pagetyperadiogroup show_table", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals(Boolean.TRUE, list.getVisibleStates().get("elicitdata"));
        assertEquals(3, list.getModel().getEntryEntity("treeentryentity").size());
        host.run("item mergetoolbarap showconfig", "set pagetyperadiogroup show_tree", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals(Boolean.FALSE, list.getVisibleStates().get("elicitdata"));
    }

    /**
     * The merge execution log (item showoperationlog -> bcm_mergeoperationlog, MergeOperLogListPlugin) lists G50's
     * one-key merge run; its succeeded status link is refused; the run deleted is marked so and no longer listed; a
     * delete without a row picked is refused.
     */
    @Test
    public void executionLogListsAndDeletesTheRuns() {
        long modelId = groupInEuro(host);
        host.run(mergeList(modelId));
        host.run("row treeentryentity 0", "item mergetoolbarap onekeymerge", "click btn_ok", "use bcm_mergecontrollist");
        AbstractFormView log = host.run("row treeentryentity 0", "item mergetoolbarap showoperationlog");
        assertEquals("bcm_mergeoperationlog", log.getFormId());
        assertEquals(host.printed(), 1, ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().size());
        host.run("link fstatus 0", "select 0", "item toolbarap btn_delete", "confirm yes", "item toolbarap btn_delete");
        assertEquals("[[tip] 只有失败的记录可以进行查看。, [confirm OKCancel action_delete] 请确认是否删除合并执行日志的记录？, [success] 删除成功。, "
                + "[tip] 请先选择要删除的记录。]", log.getMessages().toString());
        assertEquals(0, ((kd.bos.list.BillList) log.getControl("billlistap")).getCurrentListAllRowCollection().size());
        assertEquals(1, QueryServiceHelper.queryOne("bcm_mergeprogressentity", "deletestatus", null).getInt("deletestatus"));
    }

    /**
     * A failed run's status link on the merge execution log opens its message (bcm_showmessage, the merge control's
     * ShowMessagePlugin): G51 converted with no HKD to EUR rate fails with the reason.
     */
    @Test
    public void executionLogShowsAFailedRunsMessage() {
        long modelId = groupInEuro(host);
        host.run(mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist",
                "item mergetoolbarap showoperationlog", "f7 entity " + member(modelId, "bcm_entitymembertree", "G51"));
        AbstractFormView message = host.run("link fstatus 0");
        assertEquals("bcm_showmessage 没有维护HKD到EUR的汇率。", message.getFormId() + " " + message.getModel().getValue("textmessage"));
    }

    /**
     * A calculation run's rules' log (the execution log's viewlog -> bcm_showbizruleloginfo, ShowRuleLogInfoPlugin): a
     * committed rule of IRpt logs G51's HKD cash as the list calculates G51, and the run keeps the line.
     */
    @Test
    public void executionLogShowsTheRulesLogOfACalculation() {
        long modelId = groupInEuro(host);
        runRule(host, modelId, "G51", "save('A@1001,C@HKD', 1000);");
        String note = java.util.Base64.getEncoder().encodeToString("log('HKD=' + v('A@1001,C@HKD'));".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"1\"",
                "click btn_ok", "set number R9", "set name Note", "item toolbarap bar_save", "custom debugcontent return_script_data_save " + note,
                "item toolbarap bar_commit", "custom debugcontent return_script_data_commit " + note, "confirm Yes", "close", "close");
        host.run(mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap execcalculate", "click btn_ok", "use bcm_mergecontrollist",
                "item mergetoolbarap showoperationlog", "f7 entity " + member(modelId, "bcm_entitymembertree", "G51"));
        AbstractFormView log = host.run("select 0", "op viewlog");
        assertEquals("bcm_showbizruleloginfo HKD=1000", log.getFormId() + " " + ((kd.bos.form.control.CodeEdit) log.getControl("log")).getText().trim());
    }

    /**
     * The merge control list's conversion (execconvert, its confirm, the conversion task RealTimeJobConvertHandler):
     * the child's cells in its currency are written in its parent's at the rate table's period-end rate (the conversion
     * setting's special rate row offers the model's leaf rate plans), its conversion
     * status is converted and the run is recorded; a child whose parent has no currency fails with the reason.
     */
    @Test
    public void listConvertsAnOrganisationIntoItsParentsCurrency() {
        long modelId = groupInEuro(host);
        periodsManaged(host, modelId);
        openPeriod(host, modelId, "G50");
        ratePage(host, modelId);
        openPeriod(host, modelId, "RP01");
        rate(host, 0, "HKD", "EUR", "0.1175");
        host.run("item toolbarap save", "close");
        // the conversion setting's special rate row (bar_specialrate, a new row) picks its plan through the list of the model's
        // leaf rate plans: RP01; the plans' root RateEntity is refused. Left unsaved.
        long rateRoot = member(modelId, "bcm_entitymembertree", "RateEntity");
        AbstractFormView setting = host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap bar_specialrate",
                "op newentry", "f7 plan " + rateRoot + " 0", "f7 plan", "select 0", "click btnok", "use bcm_convert_setting");
        assertEquals(host.printed(), "[[error] f7 plan: " + rateRoot + " is not in the list its pick shows]", JobHost.errors(setting).toString());
        assertEquals(host.printed(), "RP01", ((DynamicObject) setting.getModel().getValue("plan", 0)).getString("number"));
        host.run("close", "confirm no");
        runRule(host, modelId, "G51", "save('A@1001,C@HKD', 1000);");

        // G50 has no parent with a currency; G51 converts into G50's EUR
        AbstractFormView list = host.run(mergeList(modelId));
        host.run("row treeentryentity 0", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        assertTrue(host.printed(), list.getMessages().contains("[message] 执行失败情况 / G50:上级组织没有设置币种。"));
        host.run("row treeentryentity 1", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        assertTrue(host.printed(), list.getMessages().contains("[success] 执行成功。"));
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Currency");
        select.addFilter("Currency", new String[] { "EUR" });
        select.addMeasures("FMONEY");
        assertEquals("{G51|EUR=117.5000}", OlapServiceHelper.queryData(select, "M001").toString());
        assertEquals("B", QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "pccalculatestatus",
                new QFilter("entity", "=", member(modelId, "bcm_entitymembertree", "G51")).toArray()).getString("pccalculatestatus"));
    }

    /**
     * The conversion reads the rates of the organisation's rate plan: RP01 (HKD->EUR 0.1215) is the conversion setting's
     * standard plan and a special rate row gives G51 the plan RP02 (0.1302), both saved on the setting page; G51's HKD 4000
     * converts to 520.8 and G52's 2500 to 303.75; the standard plan switched to RP02, G52's converts to 325.5.
     */
    @Test
    public void listConvertsEachOrganisationAtItsRatePlansRate() {
        long modelId = groupInEuro(host);
        ratePage(host, modelId);
        rate(host, 0, "HKD", "EUR", "0.1215");
        host.run("item toolbarap save", "click btnadd", "set number RP02", "set name Plan2", "op save", "close");
        host.run("node treeviewap " + member(modelId, "bcm_entitymembertree", "RP02"));
        rate(host, 0, "HKD", "EUR", "0.1302");
        host.run("item toolbarap save", "close", "use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 exchagerate " + member(modelId, "bcm_entitymembertree", "RP01"), "item toolbarap bar_save", "item toolbarap bar_specialrate",
                "op newentry", "set executionorder 1 0", "f7 plan " + member(modelId, "bcm_entitymembertree", "RP02") + " 0", "click entitymember_1_1",
                "node membertreeap " + member(modelId, "bcm_entitymembertree", "G51"), "click addoneb", "click btnok", "use bcm_convert_setting",
                "item toolbarap bar_save", "close");
        runRule(host, modelId, "G51", "save('A@1001,C@HKD', 4000); save('E@G52,A@1001,C@HKD', 2500);");
        AbstractFormView list = host.run(mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist", "row treeentryentity 2",
                "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals(host.printed(), "[]", JobHost.errors(list).toString());
        assertEquals("{G51|EUR=520.8, G52|EUR=303.75}", euro());
        host.run("use bcm_apphome", "open bcm_convert_setting KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 exchagerate " + member(modelId, "bcm_entitymembertree", "RP02"), "item toolbarap bar_save", "close", "use " + list.getPageId(),
                "row treeentryentity 2", "item mergetoolbarap execconvert", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals("{G51|EUR=520.8, G52|EUR=325.5}", euro());
    }

    /**
     * The list's process is a combo that the page reads as text: rpt picked, a row's check status link opens the merge check
     * page (bcm_mergecheckshowbybp) on that process, which shows the rpt columns and hides the erpt ones.
     */
    @Test
    public void checkStatusLinkOpensTheChecksOfThePickedProcess() {
        long modelId = groupInEuro(host);
        assertTrue(host.run(mergeList(modelId)).getControl("process") instanceof kd.bos.form.field.ComboEdit);
        AbstractFormView check = host.run("set process rpt", "link chkstatus 1 treeentryentity");
        assertEquals(host.printed(), "bcm_mergecheckshowbybp true false", check.getFormId() + " " + check.getVisibleStates().get("rpt")
                + " " + check.getVisibleStates().get("erpt"));
    }

    /** The organisations' cells in EUR (the cube of M001), their values without trailing zeros. */
    private static String euro() {
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Currency");
        select.addFilter("Currency", new String[] { "EUR" });
        select.addMeasures("FMONEY");
        java.util.Map<String, String> cells = new java.util.TreeMap<>();
        OlapServiceHelper.queryData(select, "M001").forEach((k, v) -> cells.put(k, new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString()));
        return cells.toString();
    }

    /**
     * Flows on the merge control list: the merge steps Review (C) and Final (D, the last) set on the step setting page
     * (bcm_flowstepsetting), which keeps both as typed, G51 committed (flow status B), approved at the step Review (C;
     * none chosen is refused, and so is Final before Review) and at Final (D), and sent back (A) through the step pick
     * (bcm_selectflowstep); then (its versioning hidden: the scenario is no versioned one) its administrators reminded, and checked: without check reports it
     * shows passed (C) on the list.
     */
    @Test
    public void listCommitsApprovesAndSendsBackAFlowStep() {
        long modelId = groupInEuro(host);
        host.run("open bcm_flowstepsetting", "set model " + modelId, "set comscheme merge", "newrow entryentity", "set name Review 0",
                "set flowstatus C 0", "newrow entryentity", "set name Final 1", "set flowstatus D 1", "item toolbarap btn_save");
        assertEquals("[Review C, Final D]", steps(host.current()));
        assertEquals("[Review C, Final D]", steps(host.run("close", "open bcm_flowstepsetting", "set model " + modelId, "set comscheme merge")));
        host.run("close");
        AbstractFormView list = host.run(mergeList(modelId));
        host.run("row treeentryentity 1", "item mergetoolbarap stagecommit", "set opinion ok", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals("B", list.getModel().getValue("flowstatus", 1));
        host.run("item mergetoolbarap stageappr", "click btn_ok");
        assertTrue(host.printed(), host.messages().contains("[tip] 请选择审批环节"));
        host.run("set flowstep \"" + step("Final") + "\"", "click btn_ok", "use bcm_mergecontrollist");
        assertTrue(host.printed(), list.getMessages().toString().contains("G51：流程状态为 B，不能执行审批。"));
        assertEquals("B", list.getModel().getValue("flowstatus", 1));
        host.run("item mergetoolbarap stageappr", "set flowstep \"" + step("Review") + "\"", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals("C", list.getModel().getValue("flowstatus", 1));
        host.run("item mergetoolbarap stageappr", "set flowstep \"" + step("Final") + "\"", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals("D", list.getModel().getValue("flowstatus", 1));
        host.run("item mergetoolbarap stageback", "click btn_ok", "use bcm_mergecontrollist");
        assertEquals("A", list.getModel().getValue("flowstatus", 1));
        // the flow status link (bcm_viewdealinfo, FlowTaskViewPlugin) lists the four operations done, the refused one not
        AbstractFormView flow = host.run("link flowstatus 1 treeentryentity");
        java.util.List<String> done = new java.util.ArrayList<>();
        flow.getModel().getEntryEntity("entryentity").forEach(r -> done.add(r.getString("action") + r.getString("status") + " " + r.getString("opinion")));
        java.util.Collections.sort(done);
        assertEquals("bcm_viewdealinfo [1B ok, 2A null, 3C null, 3D null]", flow.getFormId() + " " + done);
        host.run("close", "use bcm_mergecontrollist");

        host.run("item mergetoolbarap mergereminder", "item mergetoolbarap chkcheck", "item mergetoolbarap refresh");
        assertEquals("C", list.getModel().getValue("checkstatus", 1));
        assertTrue(host.printed(), list.getMessages().contains("[success] 合并催报操作成功。"));
    }

    /**
     * The adjust flow's steps (its first the start step) all removed on the step setting page and saved: none of them is kept,
     * so the page opened again lists none.
     */
    @Test
    public void adjustStepsAllRemovedAreNoLongerKept() {
        long modelId = host.newModel();
        host.run("open bcm_flowstepsetting", "set model " + modelId, "set comscheme adjust", "newrow entryentity", "set name Draft 0",
                "set flowstatus C 0", "newrow entryentity", "set name Final 1", "set flowstatus D 1", "item toolbarap btn_save");
        assertEquals("[Draft C, Final D]", steps(host.current()));
        host.run("row entryentity 0 1", "item advcontoolbarap deleteentry deleteentry", "item toolbarap btn_save");
        assertEquals(host.printed(), "[]", steps(host.run("close", "open bcm_flowstepsetting", "set model " + modelId, "set comscheme adjust")));
    }

    /**
     * The merge send-back ranking card (bcm_card_mergebackrank, a card of the app home's layout opened as the home opens it)
     * on the task context of the merge list: with CM030 on, G51 sent back twice and G50 once rank G51 before G50; the
     * context moved to M_M02 (task context card), where nothing was sent back, leaves the chart empty.
     */
    @Test
    public void backRankCardCountsTheListsSendBacks() {
        long modelId = groupInEuro(host);
        host.run("open bcm_configsetting", "set model " + modelId, "set number CM030", "set name Param030", "set config \"1\"", "op save", "close");
        host.run(mergeList(modelId));
        for (int row : new int[] { 1, 0, 1 }) {
            host.run("row treeentryentity " + row, "item mergetoolbarap stagecommit", "click btn_ok", "use bcm_mergecontrollist",
                    "item mergetoolbarap stageback", "click btn_ok", "use bcm_mergecontrollist");
        }
        AbstractFormView card = host.run("use bcm_apphome", "open bcm_card_mergebackrank");
        String chart = card.getControl("histogramchartap").toString();
        assertEquals("bcm_card_mergebackrank", card.getFormId());
        assertTrue(chart, chart.contains("[G51_G51, G50_G50, , , , , , , , ]") && chart.contains("BarSeries 打回次数=[2, 1, null,"));
        host.run("close", "open bcm_card_taskcontextf7", "set period " + member(modelId, "bcm_periodmembertree", "M_M02"), "close");
        card = host.run("use bcm_apphome", "open bcm_card_mergebackrank");
        assertFalse(card.getControl("histogramchartap").toString().contains("BarSeries"));
    }

    /** The steps a step setting page lists: each row's name and flow status. */
    private static String steps(kd.bos.form.IFormView page) {
        java.util.List<String> steps = new java.util.ArrayList<>();
        page.getModel().getEntryEntity("entryentity").forEach(r -> steps.add(r.getString("name") + " " + r.getString("flowstatus")));
        return steps.toString();
    }

    /** The id of the merge flow step of that name. */
    private static long step(String name) {
        return QueryServiceHelper.queryOne("bcm_flowstep", "id", new QFilter("name", "=", name).toArray()).getLong("id");
    }

    /**
     * The model M001 with months, the platform's USD, HKD and EUR brought into its currencies, and in the legal org view
     * VE01 the group G50 in EUR over G51 and G52 in HKD, made on their pages as launcher/merge-convert.txt makes them;
     * back on the app home, the model's id.
     */
    static long groupInEuro(JobHost host) {
        return groupInEuro(host, InnerTradeJobTest.newModelWithMonths(host));
    }

    /** groupInEuro on a model made before. */
    static long groupInEuro(JobHost host, long modelId) {
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 1 2 3", "click btnok", "close", "close", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01",
                "set name VE01", "set islegalorgview true", "op save", "close", "use bcm_apphome",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE01");
        for (String org : new String[] { "G50 EUR", "G51 HKD", "G52 HKD" }) {
            host.run(org.startsWith("G50") ? "node cslschemetree VE01" : "row treeentryentity 0", "item toolbarap baritemaddsub",
                    "set number " + org.substring(0, 3), "set name " + org.substring(0, 3), "set currency " + QueryServiceHelper.queryOne("bd_currency",
                            "id", new QFilter("number", "=", org.substring(4)).toArray()).getLong("id"), "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        return modelId;
    }

    /** The merge control list on MRpt, FY2026, M_M01 and G50 with its children. */
    static String[] mergeList(long modelId) {
        return new String[] { "use bcm_apphome", "open bcm_mergecontrollist appId=bcm", "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "f7 entity " + member(modelId, "bcm_entitymembertree", "G50") };
    }

    /** Periods managed: the model parameter CM012 on (bcm_configsetting). */
    static void periodsManaged(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM012", "set name Period", "set config \"1\"",
                "op save", "close", "use bcm_apphome");
    }

    /** The data period M_M01 of an organisation (a group: with its children) or rate plan opened on the period page. */
    static void openPeriod(JobHost host, long modelId, String org) {
        host.run("open bcm_periodmanageentity", "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "set year " + member(modelId, "bcm_fymembertree", "FY2026"), "set period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "set entity " + member(modelId, "bcm_entitymembertree", org), "row treeentryentity 0");
        if ("bcm_rangeconfirm".equals(host.run("item toolbarap opendataperiod").getFormId())) {
            host.run("set radiogroup 2", "click btn_ok", "use bcm_periodmanageentity");
        }
        host.run("close");
    }

    /** The rate maintenance with the rate plan RP01 added from it and the plan's MRpt, FY2026, M_M01 picked. */
    static void ratePage(JobHost host, long modelId) {
        host.run("use bcm_apphome", "open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "click btnadd", "set number RP01",
                "set name Plan1", "op save", "close");
        host.run("node treeviewap " + member(modelId, "bcm_entitymembertree", "RP01"), "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"));
    }

    /**
     * A rate row added on the rate page (precision 4 first): its source (picked in its list, the currencies' process members
     * under TCF) and target currency numbers and period-end rate.
     */
    static void rate(JobHost host, int row, String source, String target, String periodEnd) {
        long modelId = ((DynamicObject) host.current().getModel().getValue("model")).getLong("id");
        host.run("item toolbarap_entryentity bar_addrow", "set precision 4 " + row, "f7 source " + member(modelId, "bcm_processmembertree", source) + " " + row,
                "set target " + member(modelId, "bcm_currencymembertree", target) + " " + row, "set periodend " + periodEnd + " " + row);
    }

    /** A script rule under IRpt added on the rule list and run from its page on the organisation at MRpt, FY2026, M_M01. */
    static AbstractFormView runRule(JobHost host, long modelId, String org, String script) {
        int rules = QueryServiceHelper.query("bcm_bizruleentity", "id", null).size();
        return host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"1\"", "click btn_ok", "set number R" + org + rules, "set name R" + org, "item toolbarap bar_save",
                "custom debugcontent return_script_data_save " + java.util.Base64.getEncoder().encodeToString(script.getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                "item toolbarap bar_excute", "f7 entity " + member(modelId, "bcm_entitymembertree", org), "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "click bar_ok");
    }

    /**
     * The merge control list's calculation (execcalculate, its confirm, the calculation task): the organisation's rules
     * run and it is marked calculated, the run recorded; an archived organisation is refused.
     */
    @Test
    public void listCalculatesAnOrganisationAndRefusesAnArchivedOne() {
        long modelId = groupInEuro(host);
        long orgId = member(modelId, "bcm_entitymembertree", "G51");
        String[] open = mergeList(modelId);
        host.run(open);
        host.run("row treeentryentity 1");
        assertTrue(host.printed(), host.run("item mergetoolbarap execcalculate", "click btn_ok", "use bcm_mergecontrollist").getMessages().contains("[success] 执行成功。"));
        assertEquals("B", QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "calculatestatus", new QFilter("entity", "=", orgId).toArray()).getString("calculatestatus"));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter("tasktype", "=", "calculate").toArray()).getString("fstatus"));

        host.run("item mergetoolbarap archive", "item mergetoolbarap execcalculate");
        assertTrue(host.printed(), host.messages().toString().contains("组织 G51 已归档，请先取消归档"));
    }

    /**
     * A common adjustment template's effective periods (its basic-information page's effectivetext -> bcm_expire_date_f7,
     * ExpiredDatePlugin): a year picked without naming the row fills the current row (not the page's header), emptied in the row
     * it leaves a row without year and periods, which is refused; the year's list leaves out the root Year (not a leaf), whose
     * pick is refused; a year with two periods goes back as the page's text.
     */
    @Test
    public void effectivePeriodsGoBackAsText() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        host.run("open bcm_papertemplatelist", "set model " + modelId, "set scenario " + member(modelId, "bcm_scenemembertree", "MRpt"),
                "node templatecatalog 报表调整模板", "item toolbarap btn_addtemplate");
        long fy2026 = member(modelId, "bcm_fymembertree", "FY2026");
        AbstractFormView periods = host.run("click effectivetext", "newrow entryentity", "f7 yearcol " + fy2026);
        assertEquals(host.printed(), fy2026, ((DynamicObject) periods.getModel().getEntryRowEntity("entryentity", 0).get("yearcol")).getPkValue());
        host.run("f7 yearcol null 0", "click btn_confirm");
        assertEquals("bcm_expire_date_f7", periods.getFormId());
        assertTrue(host.printed(), host.printed().contains("适用财年和期间不能全为空。"));
        host.run("f7 yearcol " + member(modelId, "bcm_fymembertree", "Year") + " 0");
        assertTrue(host.printed(), JobHost.errors(periods).toString().contains("is not in the list its pick shows"));
        AbstractFormView basic = host.run("f7 yearcol " + member(modelId, "bcm_fymembertree", "FY2026") + " 0", "f7 periodcol "
                + member(modelId, "bcm_periodmembertree", "M_M01") + "," + member(modelId, "bcm_periodmembertree", "M_M02") + " 0",
                "click btn_confirm", "use bcm_adjustpapertemplate");
        assertEquals(host.printed(), "适用2026年本年1期2期;", basic.getModel().getValue("effectivetext"));
    }

    static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }

    /** OK hands the chosen conditions back to the merge control list; cancel hands back "not confirmed". */
    @Test
    public void calculationConfirmReturnsTheChosenCondition() {
        AbstractFormView dialog = host.run("open bcm_mergecalconfirm dialogtype=execcalculate",
                "set ruleradiogroup 1", "set cvtradiogroup 2");
        host.run("click btn_ok");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertTrue(host.printed(), dialog.isClosed());
        MergeCondition ok = (MergeCondition) dialog.getReturnData();
        assertEquals(3, ok.getCheckCondition());
        assertTrue("OK confirms the calculation", ok.isConfirmed());

        AbstractFormView again = host.run("open bcm_mergecalconfirm dialogtype=execcalculate", "click btn_close");
        assertTrue(again.isClosed());
        assertFalse(((MergeCondition) again.getReturnData()).isConfirmed());
    }

    /** The merge parameter page (bcm_choosemergepparam, MergeChooseParamPlugin) closes on cancel and hands nothing back. */
    @Test
    public void mergeParameterPageClosesOnCancel() {
        AbstractFormView choose = host.run("open bcm_choosemergepparam", "click btn_cancel");
        assertTrue(host.printed(), choose.isClosed());
        assertEquals(null, choose.getReturnData());
    }

    /** The check confirm (bcm_checkconfirm, CheckConfirmPlugin) hands the chosen check condition back on OK. */
    @Test
    public void checkConfirmReturnsTheChosenCheckCondition() {
        AbstractFormView dialog = host.run("open bcm_checkconfirm", "set radiogroupfield 2", "click btn_ok");
        assertTrue(host.printed(), dialog.isClosed());
        assertEquals(2, ((MergeCondition) dialog.getReturnData()).getCheckCondition());
    }

    /**
     * Dialogs no code opens (chosen numbers), opened over their likely callers: the cancel archive confirm
     * (bcm_cancancelarchiveconfirm) hands its choice back as the check condition; the rate plan type dialog
     * (bcm_rateplantypeconfig) hands back the type picked, nothing when none is.
     */
    @Test
    public void dialogsNoCodeOpensHandTheirChoiceBack() {
        long modelId = host.newModel();
        AbstractFormView archive = host.run("open bcm_mergecontrollist KEY_MODEL_ID=\"" + modelId + "\"", "open bcm_cancancelarchiveconfirm", "set radiogroupfield 2", "click btn_ok");
        assertEquals("bcm_cancancelarchiveconfirm", archive.getFormId());
        assertEquals(host.printed(), 2, ((MergeCondition) archive.getReturnData()).getCheckCondition());
        AbstractFormView type = host.run("open bcm_exchangerate_maintain KEY_MODEL_ID=\"" + modelId + "\"", "open bcm_rateplantypeconfig", "click btn_ok");
        assertEquals("bcm_rateplantypeconfig", type.getFormId());
        assertTrue(host.printed(), type.isClosed() && type.getReturnData() == null);
        type = host.run("open bcm_rateplantypeconfig", "set config_type \"2\"", "click btn_ok");
        assertEquals("2", type.getReturnData());
    }

    /**
     * The one-key merge confirm (bcm_mergeoneconfirm, MergeOneConfirmPlugin): the merge option sets both rule
     * options, which stay editable only under option 1.
     */
    @Test
    public void oneKeyMergeOptionSetsTheRuleOptions() {
        AbstractFormView dialog = host.run("open bcm_mergeoneconfirm", "set mergeradiogroup \"2\"");
        assertEquals("2", dialog.getModel().getValue("ecradiogroup"));
        assertEquals("2", dialog.getModel().getValue("pcradiogroup"));
        assertEquals(Boolean.FALSE, dialog.getEnableStates().get("ecradiogroup"));
        host.run("set mergeradiogroup \"1\"");
        assertEquals(Boolean.TRUE, dialog.getEnableStates().get("pcradiogroup"));
    }

    /**
     * The merge control list (bcm_mergecontrollist) archives the selected organisation for the chosen scenario, year and
     * period, refuses to archive it again and cancels the archive.
     */
    @Test
    public void listArchivesAndCancelsTheArchiveOfAnOrganisation() {
        // A model with month periods (newModel makes one without), through the model form.
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080",
                "op save", "close", "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001",
                "set name Group", "set isdetailtomonth true", "op save", "close", "close");
        long model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        long org = host.newOrg(model, "E01", "Org1"); // the list's organisation picker offers the organisations of its views
        AbstractFormView list = host.run("open bcm_mergecontrollist", "f7 scenario " + member(model, "bcm_scenemembertree", "MRpt"),
                "f7 year " + member(model, "bcm_fymembertree", "FY2026"),
                "f7 period " + member(model, "bcm_periodmembertree", "M_M01"),
                "f7 entity " + org, "row treeentryentity 0", "item mergetoolbarap archive",
                "item mergetoolbarap archive", "item mergetoolbarap cancelarchive");
        List<String> messages = list.getMessages();
        String printed = host.printed();
        assertTrue(printed, messages.contains("[success] [归档]已完成。"));
        assertTrue(printed, messages.contains("[message] [归档]存在未处理的记录 / 组织 E01 已归档。"));
        assertTrue(printed, messages.contains("[success] [取消归档]已完成。"));
        assertEquals("A", QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "archivestatus",
                new QFilter[]{new QFilter("entity", "=", org)}).getString("archivestatus"));
    }
}
