package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * Business rules: a script rule added from the rule list (bcm_bizrulelist, BizRuleListPlugin) through the rule type
 * dialog (BizRuleConfigTypePlugin) and the rule page (bcm_bizruleentity, BizRuleEditPlugin); a new catalog node
 * (bcm_bizrulescatalog, BizRuleCatalogEditPlugin).
 */
public class BizRuleJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** A rule added on the model's IRpt process is saved with its script and listed under that process. */
    @Test
    public void scriptRuleAddedOnAProcessIsSavedAndListed() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        AbstractFormView rule = host.run("item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number R001", "set name Rule1", "item toolbarap bar_save",
                "custom debugcontent return_script_data_save " + script("save('A@1001', 1);"));
        assertEquals("bcm_bizruleentity", rule.getFormId());
        assertEquals("[]", JobHost.errors(rule).toString());
        host.run("close");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(rule.getModel().getValue("id"), "bcm_bizruleentity");
        assertEquals("save('A@1001', 1);", saved.getString("debug"));
        assertEquals(1, ((kd.bos.list.BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().size());
    }

    /**
     * The rule sort (bar_sort -> bcm_bizrulesort, BizRuleSortPlugin) lists a process's rules in run order; the first
     * moved down and saved, the list shows it second; on a process without rules the sort is refused.
     */
    @Test
    public void ruleSortSavesTheRunOrder() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        for (String number : new String[] { "R001", "R002" }) {
            host.run("use bcm_bizrulelist", "item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number " + number, "set name " + number,
                    "item toolbarap bar_save", "custom debugcontent return_script_data_save " + script("save('A@1001', 1);"), "close");
        }
        AbstractFormView sort = host.run("use bcm_bizrulelist", "item toolbarap bar_sort");
        assertEquals("bcm_bizrulesort", sort.getFormId());
        assertEquals("R001", sort.getModel().getValue("number", 0));
        host.run("row entryentity 0", "op moveentrydown", "click bar_ok", "use bcm_bizrulelist");
        assertEquals("R001", QueryServiceHelper.queryOne("bcm_bizrulealloprocess", "bizrule.number", new QFilter("execsort", "=", 2).toArray())
                .getString("bizrule.number"));
        host.run("node bizrulecatalog 合并汇总(CS)", "item toolbarap bar_sort");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 没有规则需要排序。"));
    }

    /**
     * The rule import (bar_import -> bcm_bizruleimport, BizRuleImportPlugin) of the list's export of R001 and R002, both then
     * deleted: refused with no file; "add what is missing" (importtype 3) adds both back with their scripts, R003 kept.
     */
    @Test
    public void ruleImportAddsTheExportedRulesBack() {
        host.newModel();
        host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        for (String number : new String[] { "R001", "R002", "R003" }) {
            host.run("use bcm_bizrulelist", "item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number " + number, "set name " + number,
                    "item toolbarap bar_save", "custom debugcontent return_script_data_commit " + script("save('A@1001', 1);"), "confirm Yes", "close");
        }
        AbstractFormView page = host.run("use bcm_bizrulelist", "select 0 1", "item toolbarap bar_export_part", "download target/rules-export-test.txt",
                "select 0 1", "item toolbarap bar_delete", "confirm yes", "item toolbarap bar_import", "click btn_import");
        assertEquals("bcm_bizruleimport", page.getFormId());
        assertTrue(host.printed(), page.getMessages().contains("[tip] 请先上传文件。"));
        host.run("upload target/rules-export-test.txt attachment", "set importtype \"3\"", "click btn_import", "confirm yes");
        QFilter live = new QFilter("deletestatus", "=", false);
        assertEquals(host.printed(), "[R001 save('A@1001', 1);, R002 save('A@1001', 1);, R003 save('A@1001', 1);]",
                QueryServiceHelper.query("bcm_bizruleentity", "number, content", live.toArray(), "number").stream()
                        .map(rule -> rule.getString("number") + " " + rule.getString("content").trim()).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * The rule retrieval (bar_retrieval -> bcm_bizruleentitretrieva, BizRuleRetrievalPlugin) lists the model's rules whose
     * script holds the searched text and opens the picked one on its page (donothing), also a rule that
     * is not common.
     */
    @Test
    public void ruleRetrievalFindsRulesByTheirScript() {
        host.newModel();
        host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        for (String number : new String[] { "R001", "R002" }) {
            host.run("use bcm_bizrulelist", "item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number " + number, "set name " + number,
                    "item toolbarap bar_save", "custom debugcontent return_script_data_save " + script("save('A@1001', " + number.charAt(3) + ");"), "close");
        }
        AbstractFormView retrieval = host.run("use bcm_bizrulelist", "item toolbarap bar_retrieval", "search searchap 2)");
        assertEquals("bcm_bizruleentitretrieva", retrieval.getFormId());
        assertEquals(1, ((kd.bos.list.BillList) retrieval.getControl("billlistap")).getCurrentListAllRowCollection().size());
        AbstractFormView rule = host.run("select 0", "op donothing");
        assertEquals(host.printed(), "R002", rule.getModel().getValue("number"));
        assertEquals("[]", JobHost.errors(rule).toString());
    }

    /**
     * Pages no code opens, opened as the rule list's menu would (chosen numbers): the versions list bcm_bizruleversions
     * lists the model's rules, the deleted rules list bcm_bizruledeleterecord none; the batch page bcm_bizrulebatch
     * (BizRuleBatchPlugin) sets the priority of the rules passed as select_ids. The list's help, with no help entered, finds nothing; the logic page of no kind
     * (bcm_bizrulelogicalbase) numbers a new logic.
     */
    @Test
    public void rulePagesOfTheMenuListAndBatchTheRules() {
        long modelId = host.newModel();
        host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)");
        for (String number : new String[] { "R001", "R002" }) {
            host.run("use bcm_bizrulelist", "item toolbarap bar_add", "set config_type \"1\"", "click btn_ok", "set number " + number, "set name " + number,
                    "item toolbarap bar_save", "custom debugcontent return_script_data_save " + script("save('A@1001', 1);"), "close");
        }
        String model = " KEY_MODEL_ID=\"" + modelId + "\"";
        AbstractFormView versions = host.run("open bcm_bizruleversions" + model);
        assertEquals("bcm_bizruleversions", versions.getFormId());
        assertEquals(2, ((kd.bos.list.BillList) versions.getControl("billlistap")).getCurrentListAllRowCollection().size());
        AbstractFormView deleted = host.run("close", "open bcm_bizruledeleterecord" + model);
        assertEquals("bcm_bizruledeleterecord", deleted.getFormId());
        assertEquals(0, ((kd.bos.list.BillList) deleted.getControl("billlistap")).getCurrentListAllRowCollection().size());
        String ids = QueryServiceHelper.query("bcm_bizruleentity", "id", null).stream().map(rule -> rule.getString("id")).reduce((a, b) -> a + "," + b).get();
        AbstractFormView batch = host.run("close", "open bcm_bizrulebatch" + model + " select_ids=[" + ids + "]");
        assertEquals("bcm_bizrulebatch", batch.getFormId());
        host.run("set priority \"9\"", "click bar_ok");
        assertEquals(host.printed(), "[9, 9]", QueryServiceHelper.query("bcm_bizruleentity", "priority", null).stream().map(rule -> rule.getString("priority")).toList().toString());
        // the logic page of no kind (bcm_bizrulelogicalbase), opened with what the configured rule page passes a logic page
        AbstractFormView base = host.run("open bcm_bizrulelogicalbase" + model + " number=R001 name=R001 bizRuleId=" + ids.split(",")[0]);
        assertEquals("bcm_bizrulelogicalbase", base.getFormId());
        assertTrue(host.printed(), String.valueOf(base.getModel().getValue("logic_number")).startsWith("BCM_BIZRULEENTITYCONFIG-"));
        // the list's help (bar_help -> bcm_rulehelperguide): with no help catalog or item entered, a search finds nothing
        AbstractFormView help = host.run("use bcm_bizrulelist", "item toolbarap bar_help", "search searchap getRate");
        assertEquals("bcm_rulehelperguide", help.getFormId());
        assertTrue(host.printed(), host.printed().contains("[tip] 很抱歉没有找到匹配的帮助信息。"));
    }

    /**
     * The rule list's help (bar_help -> bcm_rulehelperguide, BizRuleHelpItemTreePlugin) over help catalogs and items entered on
     * their plain pages (bcm_rulehelpercatalog, bcm_rulehelperitem): its tree shows the catalogs under 全部, a catalog clicked
     * lists its items and those of the catalogs under it, a search (any case) finds an item, whose row shows its text.
     */
    @Test
    public void ruleHelpShowsItsCatalogsAndFindsTheirItems() {
        host.newModel();
        long functions = helpRecord("bcm_rulehelpercatalog", "C01", "函数", "set level 1", "set dseq 1");
        long rates = helpRecord("bcm_rulehelpercatalog", "C0101", "汇率函数", "set parent " + functions, "set level 2", "set dseq 1");
        long syntax = helpRecord("bcm_rulehelpercatalog", "C02", "语法", "set level 1", "set dseq 2");
        long getRate = helpRecord("bcm_rulehelperitem", "I01", "getRate", "set group " + rates, "set content \"getRate(源币种, 目标币种, 汇率类型)\"");
        long v = helpRecord("bcm_rulehelperitem", "I02", "v", "set group " + functions, "set content \"v('A@1001')\"");
        long save = helpRecord("bcm_rulehelperitem", "I03", "save", "set group " + syntax, "set content \"save('A@1001', 1)\"");

        AbstractFormView help = host.run("open bcm_bizrulelist appId=bcm", "item toolbarap bar_help");
        kd.bos.form.control.TreeView tree = help.getControl("treeviewap");
        assertEquals(host.printed(), "0 0 " + functions, tree.parentOf(String.valueOf(functions)) + " " + tree.parentOf(String.valueOf(syntax)) + " "
                + tree.parentOf(String.valueOf(rates)));
        host.run("node treeviewap 函数");
        assertEquals(host.printed(), "[" + getRate + ", " + v + "]", listed(help));
        host.run("node treeviewap 语法");
        assertEquals(host.printed(), "[" + save + "]", listed(help));
        host.run("search searchap GETRATE", "select 0", "print");
        assertEquals(host.printed(), "[" + getRate + "]", listed(help));
        assertTrue(host.printed(), host.printed().contains("control Markdown[markdownap] text=getRate(源币种, 目标币种, 汇率类型)"));
    }

    /** A help catalog or item entered on its plain page; its id. */
    private long helpRecord(String entity, String number, String name, String... fields) {
        host.run("use bcm_apphome", "open " + entity, "set number " + number, "set name " + name);
        AbstractFormView page = host.run(fields);
        host.run("op save", "close");
        return (Long) page.getModel().getValue("id");
    }

    private static String listed(AbstractFormView help) {
        return ((kd.bos.list.BillList) help.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(row -> String.valueOf(row.getPrimaryKeyValue())).toList().toString();
    }

    /**
     * A rule tried from its page (bcm_bizruleexecuteform, BizRuleExecutePlugin) on an organisation's period: its script
     * reads the report cell and writes the result into the cube, and the run is recorded; a script reading a cell
     * without its dimension is refused with its line.
     */
    @Test
    public void ruleTriedFromItsPageWritesTheCube() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001', 50);");
        AbstractFormView execute = MergeControlJobTest.runRule(host, modelId, "G51", "save(\"A@1002\", v(\"A@1001\") * 2 + 1);");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};

        assertEquals(host.printed(), "[]", JobHost.errors(execute).toString());
        assertEquals("101", String.valueOf(cell(context, "1002", null)));
        assertEquals("1", QueryServiceHelper.queryOne("bcm_brexecuteinfoentity", "execstatus", null).getString("execstatus"));
        execute = MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1005', v('A1001'));");
        assertTrue(host.printed(), JobHost.errors(execute).toString().contains(": 第1行：不是“维度@成员”格式：A1001"));
        // the run records (bar_executeinfo): the failed run's error link opens its text (bcm_bizruleerrorinfo, BizRuleErrorInfoPlugin)
        AbstractFormView error = host.run("use bcm_bizrulelist", "item toolbarap bar_executeinfo", "link errorinfo 0");
        assertEquals("bcm_bizruleerrorinfo", error.getFormId());
        assertTrue(host.printed(), String.valueOf(error.getModel().getValue("errorinfo")).endsWith(": 第1行：不是“维度@成员”格式：A1001"));
    }

    /** In nested fix() blocks on the same dimension the inner block's member holds: save() and runs() write the inner one's cells. */
    @Test
    public void innerFixHoldsInNestedFixesOfOneDimension() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        AbstractFormView execute = MergeControlJobTest.runRule(host, modelId, "G51", "fix(scope('A@1001')); fix(scope('A@1002')); save('', 7); endFix();"
                + " fix(scope('A@1003')); runs(\"v('')=8\"); endFix(); endFix();");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};
        assertEquals(host.printed(), "[]", JobHost.errors(execute).toString());
        assertEquals("null 7 8", cell(context, "1001", null) + " " + cell(context, "1002", null) + " " + cell(context, "1003", null));
    }

    /**
     * A committed rule run on a schedule: a plan made on the schedule list (its timer on sch_schedule) with a step of type
     * calculate over G51 and IRpt (a step without a process refused), run as its timer would (task schedule); the rule
     * writes the cube from what the rule page wrote, and the run is recorded.
     */
    @Test
    public void committedRuleRunsOnASchedule() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001', 50);");
        host.run("use bcm_bizruleentity", "item toolbarap bar_commit", "custom debugcontent return_script_data_commit "
                + script("save('A@1002', v('A@1001') * 2 + 1);"), "confirm Yes", "close");
        int records = QueryServiceHelper.query("bcm_brexecuteinfoentity", "id", null).size();
        AbstractFormView step = host.run("use bcm_apphome", "open bcm_intelschedulelist KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap1 btn_addnew",
                "set number P01", "set name Nightly", "f7 executor 1", "click execplan", "set plan \"0 0 2 * * ?\"", "op save", "use bcm_intelschedule",
                "click addlabel", "set name Rules", "set dispatchtype calculate", "set laststatus \"0\"", "set resulttype \"1\"", "set sendtype \"1\"",
                "click entity", "node membertreeap " + member(modelId, "bcm_entitymembertree", "G51"), "click addoneb", "click btnok", "use bcm_dispatchparam",
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "click btn_ok");
        assertTrue(step.getMessages().toString(), step.getMessages().contains("[tip] 请选择过程。"));
        host.run("click process", "node membertreeap " + member(modelId, "bcm_processmembertree", "IRpt"), "click addoneb", "click btnok",
                "use bcm_dispatchparam", "click btn_ok", "use bcm_intelschedule", "op save", "close", "use bcm_intelschedulelist", "select 0",
                "item toolbarap1 btn_enable", "task schedule id=Nightly");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};
        assertEquals(host.printed(), "101", String.valueOf(cell(context, "1002", null)));
        assertEquals(records + 1, QueryServiceHelper.query("bcm_brexecuteinfoentity", "id", null).size());
    }

    /**
     * With periods managed (CM012), a rule run on an organisation (G51) whose data period is not open is refused with
     * the organisation named; once the period page opens it, the rule writes the cube.
     */
    @Test
    public void ruleRunNeedsTheOrganisationsPeriodOpen() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.periodsManaged(host, modelId);
        AbstractFormView execute = MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001,C@HKD', 1000);");
        assertTrue(host.printed(), execute.getMessages().contains("[tip] 当前组织[G51]数据期间已关闭或未开启，无法进行操作。"));
        MergeControlJobTest.openPeriod(host, modelId, "G50");
        host.run("use bcm_bizruleexecuteform", "click bar_ok");
        assertEquals(host.printed(), "[]", JobHost.errors(execute).toString());
        assertEquals("1000", String.valueOf(cell(new String[] {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01",
                "Process", "IRpt", "Currency", "HKD"}, "1001", null)));
    }

    /**
     * The logic editor's getRate (bcm_rulegetrateformula, BizRuleGetRateFormulaPlugin) starts from the organisation's currency
     * into the context's at the closing rate and hands the function, its rate type changed, into the editor.
     */
    @Test
    public void getRateGuideHandsItsFunctionToTheEditor() {
        host.newModel();
        AbstractFormView guide = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "custom bizconfigformulatext getRate");
        assertEquals("bcm_rulegetrateformula ClosingRate", guide.getFormId() + " " + guide.getModel().getValue("ratetype"));
        AbstractFormView logic = host.run("set ratetype AverageRate", "set ratescheme RateEntity", "click btnok", "use bcm_bizrulelogicalcal");
        assertTrue(host.printed(), logic.getControl("bizconfigformulatext").toString()
                .contains("getRate(\\\"ctx.E.EC\\\",\\\"ctx.C.number\\\",\\\"AverageRate\\\",\\\"RateEntity\\\")"));
    }

    /**
     * The logic editor's esp (bcm_ruleespformula, BizRuleEspFormulaPlugin) refuses no investing organisation and hands the
     * holding picked into the editor (the current organisation, among the items its combo lists).
     */
    @Test
    public void espGuideRefusesNoInvestorAndHandsItsFunctionToTheEditor() {
        host.newModel();
        AbstractFormView guide = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "custom bizconfigformulatext esp", "set invholderorg null", "click btnok");
        assertEquals("bcm_ruleespformula", guide.getFormId());
        assertTrue(host.printed(), host.printed().contains("请选择投资单位。"));
        AbstractFormView logic = host.run("set sharescaletype \"2\"", "set invholderorg ctx.E.number", "click btnok", "use bcm_bizrulelogicalcal");
        assertTrue(host.printed(), logic.getControl("bizconfigformulatext").toString()
                .contains("esp(\\\"2\\\",\\\"1\\\",\\\"ctx.E.number\\\",\\\"ctx.E.number\\\""));
    }

    /**
     * A logic's condition row: the condition picked on bcm_checkcondition (BizRuleCheckConditionPlugin), isIC refusing the
     * multi-value picker, its yes/no value picked on bcm_checkresult (BizRuleCheckResultPlugin) shown on the row.
     */
    @Test
    public void conditionRowTakesTheConditionAndYesNoPicked() {
        host.newModel();
        AbstractFormView picker = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "newrow entryentity", "set main_dimension bcm_entitymembertree 0", "click check_condition", "row entryentity 5", "click btn_ok",
                "use bcm_bizrulelogicalcal", "set check_method \"3\" 0", "click condition_value2", "set check_method \"1\" 0", "click condition_value1");
        assertEquals("bcm_checkresult", picker.getFormId());
        assertTrue(host.printed(), host.printed().contains("当前行的判断条件不支持条件值多选"));
        AbstractFormView logic = host.run("set result_type \"2\"", "click btn_ok", "use bcm_bizrulelogicalcal");
        assertEquals("isIC 是 2", logic.getModel().getValue("check_condition_number", 0) + " " + logic.getModel().getValue("condition_value1", 0)
                + " " + logic.getModel().getValue("condition_value1_number", 0));
    }

    /**
     * A second condition row made with the conditions' new (newentry, BizRuleLogicConfigBasePlugin) is linked to the first
     * by AND (1) and takes its priority, in the new row, after a click in the range grid.
     */
    @Test
    public void secondConditionRowIsLinkedByAnd() {
        host.newModel();
        AbstractFormView logic = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "op newentry1", "row entryentity1 0", "op newentry", "op newentry");
        assertEquals(host.printed(), "2 1", logic.getModel().getEntryRowCount("entryentity") + " " + logic.getModel().getValue("link", 1));
    }

    /**
     * A storage-type condition's values: one picked on bcm_checkvalue, two on bcm_checkvalue_multi (BizRuleCheckValuePlugin),
     * an OK with none picked refused.
     */
    @Test
    public void storageTypeConditionTakesTheValuesPicked() {
        host.newModel();
        AbstractFormView picker = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "newrow entryentity", "set main_dimension bcm_entitymembertree 0", "click check_condition", "row entryentity 1", "click btn_ok",
                "use bcm_bizrulelogicalcal", "set check_method \"1\" 0", "click condition_value1", "click btn_ok");
        assertEquals("bcm_checkvalue", picker.getFormId());
        assertTrue(host.printed(), host.printed().contains("请选择一个条件值。"));
        AbstractFormView logic = host.run("row treeentryentity 1", "click btn_ok", "use bcm_bizrulelogicalcal");
        assertEquals("存储 STORAGE", logic.getModel().getValue("condition_value1", 0) + " " + logic.getModel().getValue("condition_value1_number", 0));
        picker = host.run("set check_method \"3\" 0", "click condition_value2");
        assertEquals("bcm_checkvalue_multi", picker.getFormId());
        host.run("row treeentryentity 0 2", "click btn_ok", "use bcm_bizrulelogicalcal");
        assertEquals("标签,不共享 LABEL,UNSHARE", logic.getModel().getValue("condition_value2", 0) + " "
                + logic.getModel().getValue("condition_value2_number", 0));
    }

    /**
     * A configured rule (bcm_bizruleentityconfig, BizRuleConfigEditPlugin) and its calculating logic saved on the logic
     * page (bcm_bizrulelogicalcal, BizRuleLogicConfigCalculatePlugin): the logic keeps the script of its formula, and the
     * script computes the cell of each organisation that holds the cell it reads. Saved with no name (untouched, it reads
     * empty) it is refused.
     */
    @Test
    public void configuredLogicKeepsTheScriptOfItsFormula() {
        host.newModel();
        AbstractFormView unnamed = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"0\"",
                "click btn_ok", "set number C001", "set name Config1", "item toolbarap btn_add", "use bcm_bizrulelogicalcal", "item toolbarap btn_save",
                "custom bizconfigformulatext getText v(\"A@1002\")=v(\"A@1001\")*2+1");
        assertTrue(host.printed(), unnamed.getMessages().contains("[tip] 规则逻辑配置必录项不能为空。") && JobHost.errors(unnamed).isEmpty());
        host.run("set logic_name Double");
        AbstractFormView logic = host.run("item toolbarap btn_save", "custom bizconfigformulatext getText v(\"A@1002\")=v(\"A@1001\")*2+1");

        assertEquals(host.printed(), "[]", JobHost.errors(logic).toString());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_bizruleentityconfig", "id",
                new QFilter[] { new QFilter("number", "=", "C001") }).get("id"), "bcm_bizruleentityconfig");
        String script = rule.getDynamicObjectCollection("entryentity").get(0).getString("logic_js");
        assertTrue(script, script.matches("// BCM_BIZRULEENTITYCONFIG-\\d+ Double\nif \\(true\\) \\{\n    runs\\(scope\\(\\), \"v\\('A@1002'\\)=v\\('A@1001'\\)\\*2\\+1\"\\);\n}"));
        String[] context = {"Entity", "E01", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};
        cell(context, "1001", new java.math.BigDecimal("50"));
        kd.fi.bcm.business.computing.BizRuleScript.parse(script).run("M001", new java.util.HashMap<>());
        assertEquals("101", String.valueOf(cell(context, "1002", null)));
    }

    /**
     * A configured rule of two logics saved on their logic pages (the first's formula an IF, the second reading what the
     * first writes) is joined into the rule's script, in a batch, which its preview shows, and run from the rule page
     * (bar_excute) over an organisation made in the dimension manager, it writes the cube.
     */
    @Test
    public void configuredRuleJoinsItsLogicsAndRunsOverTheCube() {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001', 50);");
        host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add", "set config_type \"0\"",
                "click btn_ok", "set number C001", "set name Config1");
        logic("Double", "v(\"A@1002\")=if(v(\"A@1001\")>10,v(\"A@1001\")*2,0)");
        String debug = String.valueOf(logic("Next", "v(\"A@1003\")=v(\"A@1002\")+1").getModel().getValue("debug"));
        assertTrue(debug, debug.startsWith("beginBatch();") && debug.endsWith("endBatch();") && debug.contains("v('A@1001')>10?v('A@1001')*2:0"));
        // the rule's preview (btn_preview -> bcm_configruleview) shows its script
        AbstractFormView preview = host.run("item toolbarap btn_preview");
        assertEquals("bcm_configruleview " + debug, preview.getFormId() + " " + ((kd.bos.form.control.CodeEdit) preview.getControl("debug")).getText());
        host.run("close", "use bcm_bizruleentityconfig");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};

        AbstractFormView execute = host.run("item toolbarap bar_excute", "f7 entity " + member(modelId, "bcm_entitymembertree", "G51"),
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"), "click bar_ok");
        assertEquals(host.printed(), "[]", JobHost.errors(execute).toString());
        assertEquals("100 101", cell(context, "1002", null) + " " + cell(context, "1003", null));
    }

    /**
     * A clearing logic (btn_clear -> bcm_bizrulelogicalclear, BizRuleLogicConfigClearPlugin) over two accounts picked on its
     * range row, refused with no name; run from the rule page, it clears both cells and leaves the others.
     */
    @Test
    public void clearingLogicClearsTheCellsOfItsRange() {
        long modelId = rangeLogic("btn_clear", "bcm_bizrulelogicalclear");
        host.run("item toolbarap btn_save", "close");
        runConfigured(modelId, "M_M01");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M01", "Process", "IRpt"};
        assertEquals("5 null null", cell(context, "1001", null) + " " + cell(context, "1002", null) + " " + cell(context, "1003", null));
    }

    /**
     * A copying logic (btn_copy -> bcm_bizrulelogicalcopy, BizRuleLogicConfigCopyPlugin) over two accounts from the scenario and
     * period picked as its copy source (the period's picker asks for the scenario first); run in another period, it writes both cells there.
     */
    @Test
    public void copyingLogicCopiesTheCellsOfItsSource() {
        long modelId = rangeLogic("btn_copy", "bcm_bizrulelogicalcopy");
        host.run("f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt") + " 0", "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01") + " 0",
                "item toolbarap btn_save", "close", "use bcm_bizruleentityconfig");
        runConfigured(modelId, "M_M02");
        String[] context = {"Entity", "G51", "Scenario", "MRpt", "Year", "FY2026", "Period", "M_M02", "Process", "IRpt"};
        assertEquals("null 6 7", cell(context, "1001", null) + " " + cell(context, "1002", null) + " " + cell(context, "1003", null));
    }

    /**
     * G51's cells 1001, 1002 and 1003 of M_M01 written by a rule, the accounts 1002 and 1003 made in the dimension manager;
     * a configured rule's logic page opened by the button, its save refused with no name, then with a range row of no member,
     * then its range row taking both accounts, left open; the model's id.
     */
    private long rangeLogic(String button, String form) {
        long modelId = MergeControlJobTest.groupInEuro(host);
        MergeControlJobTest.runRule(host, modelId, "G51", "save('A@1001', 5); save('A@1002', 6); save('A@1003', 7);");
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 科目(A)", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1002", "set name Double", "op save", "close", "row treeentryentity 0",
                "item toolbarap baritemaddsub", "set number 1003", "set name Tenfold", "op save", "close", "close");
        AbstractFormView logic = host.run("use bcm_apphome", "open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C001", "set name Range", "item toolbarap " + button, "item toolbarap btn_save");
        assertEquals(form, logic.getFormId());
        assertTrue(host.printed(), logic.getMessages().contains("[tip] 规则逻辑配置必录项不能为空。"));
        // a dimension the row's combo does not list is refused; a row with a dimension and no member is refused on save
        host.run("set logic_name Logic", "newrow entryentity1", "set dimension Planet 0");
        assertTrue(host.printed(), logic.getMessages().contains("[error] set dimension: Planet is not among the items its combo lists")
                && !"Planet".equals(logic.getModel().getValue("dimension", 0)));
        host.run("set dimension Account 0", "item toolbarap btn_save");
        assertTrue(host.printed(), logic.getMessages().contains("[tip] 规则逻辑配置执行范围的包含和排除成员不能都为空。"));
        host.run("click include",
                "node membertreeap " + member(modelId, "bcm_accountmembertree", "1002"), "click addoneb",
                "node membertreeap " + member(modelId, "bcm_accountmembertree", "1003"), "click addoneb", "click btnok", "use " + form);
        return modelId;
    }

    /** The configured rule run from its page on G51 in MRpt, FY2026 and the period given. */
    private void runConfigured(long modelId, String period) {
        host.run("use bcm_bizruleentityconfig");
        AbstractFormView execute = host.run("item toolbarap bar_excute", "f7 entity " + member(modelId, "bcm_entitymembertree", "G51"),
                "f7 scenario " + member(modelId, "bcm_scenemembertree", "MRpt"), "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"),
                "f7 period " + member(modelId, "bcm_periodmembertree", period), "click bar_ok");
        assertEquals(host.printed(), "[]", JobHost.errors(execute).toString());
    }

    /**
     * The logic page's f(x) opens bcm_choosevtype; the side picked there goes to bcm_rulevnewformula, which refuses an OK
     * without a member and hands the picked member's v formula, marked with the side, back to the editor.
     */
    @Test
    public void chosenSideTakesTheVFormula() {
        long modelId = host.newModel();
        AbstractFormView choose = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C003", "set name Config3", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "custom bizconfigformulatext f(x)");
        assertEquals("bcm_choosevtype", choose.getFormId());
        AbstractFormView formula = host.run("set radiogroupfield \"2\"", "click btnok", "click btnok");
        assertTrue(host.printed(), JobHost.errors(formula).toString().contains("v公式不能为空"));
        AbstractFormView logic = host.run("f7 bcm_accountmembertree " + member(modelId, "bcm_accountmembertree", "Account"), "click btnok",
                "use bcm_bizrulelogicalcal");
        String data = String.valueOf(((kd.bos.ext.form.control.CustomControl) logic.getControl("bizconfigformulatext")).getData());
        assertTrue(data, data.matches(".*formula_fx_\\w+_2.*v\\(.*A@Account.*"));
    }

    /** A logic added on the configured rule page and saved with its formula on the logic page; the rule page. */
    private AbstractFormView logic(String name, String formula) {
        return host.run("use bcm_bizruleentityconfig", "item toolbarap btn_add", "use bcm_bizrulelogicalcal", "set logic_name " + name,
                "item toolbarap btn_save", "custom bizconfigformulatext getText " + formula, "close");
    }

    /**
     * The logic page keeps no logic without a formula, nor one whose IF does not start with a comparison; the rule page
     * no script that does not compile (told with its line).
     */
    @Test
    public void noLogicWithoutFormulaNorScriptThatDoesNotCompile() {
        host.newModel();
        AbstractFormView logic = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"0\"", "click btn_ok", "set number C002", "set name Config2", "item toolbarap btn_add", "use bcm_bizrulelogicalcal",
                "set logic_name Empty", "item toolbarap btn_save", "custom bizconfigformulatext getText");
        assertTrue(logic.getMessages().toString(), logic.getMessages().toString().contains("请输入计算表达式。"));
        // the editor's next text (a refresh, no save asked) saves nothing
        host.run("custom bizconfigformulatext getText v(\"A@1002\")=v(\"A@1001\")");
        logic = host.run("item toolbarap btn_save", "custom bizconfigformulatext getText v(\"A@1002\")=if(v(\"A@1001\"),1,0)");
        assertTrue(logic.getMessages().toString(), logic.getMessages().toString().contains("if函数必须是逻辑表达式"));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bcm_bizruleentityconfig", "id",
                new QFilter[] { new QFilter("number", "=", "C002") }).get("id"), "bcm_bizruleentityconfig").getDynamicObjectCollection("entryentity").size());

        AbstractFormView rule = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 个别报表(IRpt)", "item toolbarap bar_add",
                "set config_type \"1\"", "click btn_ok", "set number R003", "set name Bad", "item toolbarap bar_save",
                "custom debugcontent return_script_data_save " + script("let x = 1;\nsave('A@1002', x +);"));
        assertTrue(rule.getMessages().toString(), rule.getMessages().toString().contains("业务规则存在错误，请查看详细信息 / 第2行：syntax error"));
        assertEquals(0, QueryServiceHelper.query("bcm_bizruleentity", "id", new QFilter[] { new QFilter("number", "=", "R003") }).size());
    }

    /** A rule added under the list's 仅调整抵销 node runs for adjustments and eliminations only; it has no process yet to clear. */
    @Test
    public void ruleAddedUnderAdjustEliminateOnlyOpens() {
        host.newModel();
        AbstractFormView rule = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 仅调整抵销", "item toolbarap bar_add");
        assertEquals("[]", JobHost.errors(rule).toString());
        assertEquals("bcm_bizruleentity 5", rule.getFormId() + " " + rule.getModel().getValue("executetype"));
    }

    /** The root of the rule catalogs takes no rule: the list hides its add button there (a catalog with children), so no rule page opens. */
    @Test
    public void noRuleOnTheRootCatalog() {
        host.newModel();
        AbstractFormView list = host.run("open bcm_bizrulelist appId=bcm", "node bizrulecatalog 0");
        assertEquals(Boolean.FALSE, list.getVisibleStates().get("bar_add"));
        host.run("item toolbarap bar_add");
        assertTrue(host.printed(), !host.printed().contains("opened bcm_ruleconfigtype") && !host.printed().contains("opened bcm_bizruleentity"));
        assertTrue(list.getMessages().toString(), list.getMessages().toString().contains("item bar_add: the page hides it"));
    }

    /** Saving a new node places it under its parent: level, next sequence and long number. */
    @Test
    public void newCatalogNodeTakesItsPlaceUnderTheParent() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MB01");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject root = catalog(model, null, "ROOT", 1, 1, "ROOT");
        catalog(model, root, "A", 2, 4, "ROOT!A");

        AbstractFormView page = host.run("open bcm_bizrulescatalog model=" + model.getPkValue() + " parent=" + root.getPkValue(),
                "set number B", "set name RulesB", "op save");

        assertEquals("[]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.isClosed());
        List<?> ids = (List<?>) page.getReturnData();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_bizrulescatalog");
        assertEquals(2, saved.getInt("level"));
        assertEquals(5, saved.getInt("kseq"));
        assertEquals("ROOT!B", saved.getString("longnumber"));
        assertEquals(root.getPkValue(), saved.getDynamicObject("parent").getPkValue());
    }

    /** Saving a stored node again, unchanged, finds no duplicate in itself and keeps its place among its siblings. */
    @Test
    public void storedCatalogNodeSavesAgainInItsPlace() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "MB01");
        SaveServiceHelper.save(new DynamicObject[] { model });
        DynamicObject root = catalog(model, null, "ROOT", 1, 1, "ROOT");
        DynamicObject node = catalog(model, root, "A", 2, 4, "ROOT!A");
        catalog(model, root, "B", 2, 5, "ROOT!B");

        AbstractFormView page = host.run("bill bcm_bizrulescatalog " + node.getPkValue(), "op save");

        assertEquals("[]", JobHost.errors(page).toString());
        assertTrue(host.printed(), page.isClosed());
        assertEquals(4, BusinessDataServiceHelper.loadSingle(node.getPkValue(), "bcm_bizrulescatalog").getInt("kseq"));
    }

    /**
     * A member under a dimension's root, stored as the dimension manager's save stores one (the organisation page asks
     * for an org view, and a new model details to no period: the dimension part's pages).
     */
    /**
     * A ledger formula traced from the formula list (bcm_formulalist, FormulaList, opened as the report page opens it
     * for a link query): its empty organisation takes the report's, its account range the ledger's accounts, its
     * year and period the ledger period of the organisation's book, so the general ledger opens on them; an
     * organisation the ledger does not know is refused.
     */
    @Test
    public void ledgerFormulaOpensTheGeneralLedgerOnItsBookAndPeriod() {
        long orgId = ledger("bos_org", "O1", null, null);
        long typeId = ledger("bd_accountbookstype", "BT01", "enable", "1");
        long periodTypeId = ledger("bd_periodtype", "PT01", null, null);
        long periodId = ledger("bd_period", "2026-03", "periodtype", periodTypeId);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
        period.set("periodyear", 2026);
        period.set("periodnumber", 3);
        SaveServiceHelper.save(new DynamicObject[] { period });
        long accountId = ledger("bd_accountview", "1001", "level", "1");
        ledger("bd_accountview", "1002", "level", "2");
        ledger("bd_accountview", "2001", "level", "1");
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        book.set("org", orgId);
        book.set("bookstype", typeId);
        book.set("periodtype", periodTypeId);
        SaveServiceHelper.save(new DynamicObject[] { book });

        String formula = "ACCT(\"\",\"BT01\",\"[1001,1002]\",\"YE\",\"2026\",\"3\",\"\")";
        AbstractFormView list = host.run("open bcm_formulalist itemKey=linkgl org=O1 formulas=" + formula, "row formulalist 0", "click btnok");
        assertEquals("[]", JobHost.errors(list).toString());
        kd.bos.report.ReportShowParameter shown = null;
        for (kd.bos.form.IFormView page : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            shown = "gl_rpt_generalledger".equals(page.getFormId()) ? (kd.bos.report.ReportShowParameter) page.getFormShowParameter() : shown;
        }
        kd.bos.entity.report.FilterInfo filter = shown.getQueryParam().getFilter();
        assertEquals(orgId + " " + periodId + " 2", filter.getFilterItem("org").getValue() + " " + filter.getFilterItem("startperiod").getValue()
                + " " + filter.getFilterItem("accountlevel").getValue());
        assertEquals(2, ((java.util.Set<?>) filter.getFilterItem("account").getValue()).size());
        assertTrue(((java.util.Set<?>) filter.getFilterItem("account").getValue()).contains(accountId));

        list = host.run("close", "open bcm_formulalist itemKey=linkgl org=O9 formulas=" + formula, "row formulalist 0", "click btnok");
        assertTrue(list.getMessages().toString(), list.getMessages().toString().contains("找不到组织：O9"));
    }

    private static long ledger(String entity, String number, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        if (field != null) {
            row.set(field, value);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
        return row.getLong("id");
    }

    private static long member(long modelId, String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) }).getLong("id");
    }

    /** Writes an account's cell of the report context into the cube M001 (a value given), and answers its value. */
    private static Object cell(String[] context, String account, Object value) {
        SelectCommandInfo select = new SelectCommandInfo();
        SaveCommandInfo save = new SaveCommandInfo();
        for (int i = 0; i < context.length; i += 2) {
            select.addFilter(context[i], new String[] { context[i + 1] });
            save.addfixedDimension(context[i], context[i + 1]);
        }
        select.addFilter("Account", new String[] { account });
        select.addMeasures("FMONEY");
        if (value != null) {
            save.setDimensions("Account");
            save.setMeasures("FMONEY");
            CellSet cells = new CellSet(new String[] { "Account" }, new String[] { "FMONEY" });
            cells.set(new String[] { account }, "FMONEY", value);
            OlapServiceHelper.saveData(save, cells, "M001");
        }
        return OlapServiceHelper.queryData(select, "M001").get("");
    }

    /** The script as the editor control sends it (Base64). */
    private static String script(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static DynamicObject catalog(DynamicObject model, DynamicObject parent, String number, int level, int kseq,
            String longNumber) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        node.set("model", model);
        node.set("parent", parent);
        node.set("number", number);
        node.set("name", number);
        node.set("level", level);
        node.set("kseq", kseq);
        node.set("longnumber", longNumber);
        SaveServiceHelper.save(new DynamicObject[] { node });
        return node;
    }
}
