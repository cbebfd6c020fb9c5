/*
 * Drives the analysis plan list and its child pages through JobHost command scripts and checks
 * each outcome twice: in the returned view's messages and form id, and in records read back with
 * QueryServiceHelper, filtered by the model id that each test creates fresh. Every test starts
 * from host.newModel(), so the preset plans and the Period members it looks up belong to that
 * model alone. Most assertions pass host.printed() as their failure message, so a failed check
 * shows the session's output. restore() runs after each test.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The analysis plan list (bcm_analysishelper_list, AnaysisHelperSettingPlugin): the model's preset plans under its catalog root. */
public class ReportAnalysisJobTest {
    /**
     * One signed-in host per test instance; JUnit makes a new instance for each test method, so
     * runs don't share a session.
     */
    private final JobHost host = new JobHost().signIn();

    /**
     * Runs after every test, including failed ones, so the next test starts from a restored host.
     */
    @After
    public void restore() {
        host.restore();
    }

    /** Opened on a model, the list presets its two comparison plans; a chosen plan is copied under the number it had and "copy"; nothing chosen is refused. */
    @Test
    public void presetPlansAreListedAndCopied() {
        long modelId = host.newModel();
        AbstractFormView list = host.run("open bcm_analysishelper_list", "node templatecatalog 方案分类");
        BillList plans = list.getControl("billlistap");
        // Reads the first ten rows from the list's provider; the new model's catalog root holds
        // two preset plans, so the expected count is 2.
        assertEquals(host.printed(), 2, plans.getListModel().getProvider().getData(0, 10).size());

        // No row is selected yet, so this copy must be refused with a tip rather than create a
        // record.
        host.run("item toolbarap bar_copy");
        assertTrue(host.printed(), list.getMessages().contains("[tip] 请选择具体行。"));
        host.run("select 0", "item toolbarap bar_copy");
        // The copy takes the source's number plus "copy": CMP-by-Period becomes CMP-by-Periodcopy.
        // It is looked up within this model only.
        QFilter copy = new QFilter("model", "=", modelId).and("number", "=", "CMP-by-Periodcopy");
        // The name follows the same rule: the source plan's name with "copy" appended.
        assertEquals(host.printed(), "环比分析copy", QueryServiceHelper.queryOne("bcm_analysishelper", "name", copy.toArray()).getString("name"));
        // The same provider now returns three rows: the two presets and the copy, without
        // reopening the list.
        assertEquals(3, plans.getListModel().getProvider().getData(0, 10).size());
        // No errors are expected for the whole script, including the refused copy, which only
        // raised a tip.
        assertEquals("[]", JobHost.errors(list).toString());
    }

    /** The tree's btn_addnew adds a plan catalog (bcm_anaysiscatalog, a bad number refused); bar_add a plan (bcm_analysishelper), refused without a member range, saved with two picked, put in another order on bcm_analysis_membermove, and an alert rule set on bcm_alertfilter_entry (an incomplete row refused). */
    @Test
    public void catalogAndPlanAreAddedOnTheirPages() {
        long modelId = host.newModel();
        // The command chain returns the page left in front after the failed save: the catalog form
        // opened by btn_addnew, still open because ".bad" is refused.
        AbstractFormView catalog = host.run("open bcm_analysishelper_list", "node templatecatalog 方案分类", "click btn_addnew", "set number .bad", "set name Bad", "op save");
        assertEquals("bcm_anaysiscatalog", catalog.getFormId());
        assertTrue(host.printed(), catalog.getMessages().get(0).startsWith("[tip] 编码只可包含"));
        host.run("set number CAT01", "set name Margins", "op save");
        // A valid number lets the save go through; the form closes and the record exists with
        // number CAT01.
        assertTrue(host.printed(), catalog.isClosed() && QueryServiceHelper.exists("bcm_anaysiscatalog", new QFilter("number", "=", "CAT01").toArray()));

        // The id of this model's Period dimension. It is joined with "/bcm_periodmembertree" in
        // the anaysisdim value, so the field gets both the dimension and the member entity its
        // range is picked from.
        String dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        AbstractFormView plan = host.run("use bcm_analysishelper_list", "node templatecatalog 方案分类", "item toolbarap bar_add", "set number CMP-by-Month", "set name Months",
                "set analysistype 1", "set anaysisdim " + dimension + "/bcm_periodmembertree", "set showpredimmember 3", "set serieslimit 5", "item tbmain bar_save");
        // Saving with an empty member range keeps the plan form open and shows only the range tip.
        assertEquals("bcm_analysishelper [[tip] 分析维成员范围不能为空。]", plan.getFormId() + " " + plan.getMessages());
        String yearTotal = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "M_YearTotal").toArray()).getString("id");
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        // Each "item tbmain add" opens a member picker. The member is chosen on membertreeap,
        // addoneb adds it and btnok returns it, then "use bcm_analysishelper" goes back to the
        // plan. The custom drop on the move page swaps the two rows before btnok.
        host.run("item tbmain add", "node membertreeap " + yearTotal, "click addoneb", "click btnok", "use bcm_analysishelper", "item tbmain add", "node membertreeap " + period, "click addoneb", "click btnok",
                "use bcm_analysishelper", "item tbmain movepage", "custom sign_" + yearTotal + "_10 drop [\"sign_" + yearTotal + "_10\",\"sign_" + period + "_10\"]", "click btnok", "use bcm_analysishelper");
        // The move page must have been opened, and after the drop Period sits in row 0 of the
        // range even though it was picked second.
        assertTrue(host.printed(), plan.getMessages().toString().contains("opened bcm_analysis_membermove") && "Period".equals(plan.getModel().getValue("dimnumber", 0)));
        // Adds one empty condition row and confirms, to check that incomplete rows are refused.
        AbstractFormView alert = host.run("click alertname", "item advcontoolbarap add", "click btnok");
        assertEquals("bcm_alertfilter_entry [[tip] 第1行存在必录项未录入。]", alert.getFormId() + " " + alert.getMessages());
        // Row 0 is filled with value type, condition and value, then the plan is saved.
        host.run("set valuetype money 0", "set condition > 0", "set alertvalue 1000 0", "click btnok", "use bcm_analysishelper", "item tbmain bar_save");
        kd.bos.dataentity.entity.DynamicObject saved = QueryServiceHelper.queryOne("bcm_analysishelper", "name, alertnum", new QFilter("model", "=", modelId).and("number", "=", "CMP-by-Month").toArray());
        // The stored alert text joins the row's value type, condition and value and ends with ";":
        // money, > and 1000 give "money>1000;".
        assertEquals(host.printed(), "Months money>1000;", saved.getString("name") + " " + saved.getString("alertnum"));
        assertEquals("[]", JobHost.errors(plan).toString());
    }

    /** A plan's range put in another order on bcm_analysis_membermove is saved with each row's member entity, as picked rows are. */
    @Test
    public void reorderedPlanRangeIsSavedWithItsMemberEntity() {
        long modelId = host.newModel();
        String dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        String yearTotal = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "M_YearTotal").toArray()).getString("id");
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        AbstractFormView plan = host.run("open bcm_analysishelper_list", "node templatecatalog 方案分类", "item toolbarap bar_add", "set number CMP-by-Month", "set name Months",
                "set analysistype 1", "set anaysisdim " + dimension + "/bcm_periodmembertree", "set showpredimmember 3", "set serieslimit 5",
                "item tbmain add", "node membertreeap " + yearTotal, "click addoneb", "click btnok", "use bcm_analysishelper", "item tbmain add", "node membertreeap " + period, "click addoneb", "click btnok",
                "use bcm_analysishelper", "item tbmain movepage", "custom sign_" + yearTotal + "_10 drop [\"sign_" + yearTotal + "_10\",\"sign_" + period + "_10\"]", "click btnok",
                "use bcm_analysishelper", "item tbmain bar_save");
        // The save must raise no errors before the stored rows are checked.
        assertEquals(host.printed(), "[]", JobHost.errors(plan).toString());
        java.util.List<String> rows = new java.util.ArrayList<>();
        // Selecting entry fields returns one result per anaysisdimrange row, so each row gives one
        // "number entity" string.
        QueryServiceHelper.query("bcm_analysishelper", "anaysisdimrange.dimnumber,anaysisdimrange.dimentity", new QFilter("model", "=", modelId).and("number", "=", "CMP-by-Month").toArray())
                .forEach(r -> rows.add(r.getString("anaysisdimrange.dimnumber") + " " + r.getString("anaysisdimrange.dimentity")));
        // The saved order follows the drop: Period before M_YearTotal. Each row carries
        // bcm_periodmembertree, the entity picked with the dimension.
        assertEquals(host.printed(), "[Period bcm_periodmembertree, M_YearTotal bcm_periodmembertree]", rows.toString());
    }

    /** A range put in another order on bcm_analysis_membermove and then cancelled asks whether to save the new order, and keeps it on yes. */
    @Test
    public void reorderedRangeCancelledAsksToSave() {
        long modelId = host.newModel();
        String dimension = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        String yearTotal = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "M_YearTotal").toArray()).getString("id");
        String period = QueryServiceHelper.queryOne("bcm_periodmembertree", "id", new QFilter("model", "=", modelId).and("number", "=", "Period").toArray()).getString("id");
        // Only the dimension is set, because nothing is saved here. The script ends with btncancel
        // on the move page instead of btnok.
        AbstractFormView move = host.run("open bcm_analysishelper_list", "node templatecatalog 方案分类", "item toolbarap bar_add", "set anaysisdim " + dimension + "/bcm_periodmembertree",
                "item tbmain add", "node membertreeap " + yearTotal, "click addoneb", "click btnok", "use bcm_analysishelper", "item tbmain add", "node membertreeap " + period, "click addoneb", "click btnok",
                "use bcm_analysishelper", "item tbmain movepage", "custom sign_" + yearTotal + "_10 drop [\"sign_" + yearTotal + "_10\",\"sign_" + period + "_10\"]", "click btncancel");
        // Cancelling after a reorder keeps the move page open with a YesNo confirm whose callback
        // id is exit_save.
        assertEquals(host.printed(), "bcm_analysis_membermove [[confirm YesNo exit_save] 模板顺序发生了变化，是否进行保存？]", move.getFormId() + " " + move.getMessages());
        // Answering yes, then returning to the plan form to read its range.
        AbstractFormView plan = host.run("confirm yes", "use bcm_analysishelper");
        // After yes, the move page is closed and the new order is applied to the plan, with Period
        // in row 0.
        assertTrue(host.printed(), move.isClosed() && "Period".equals(plan.getModel().getValue("dimnumber", 0)));
    }
}
