package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Period preparation: the period setting page (bcm_periodmanageentity, PeriodSettingPlugin) in its default tree view. */
public class PeriodSettingJobTest {
    private final InvestJobTest invest = new InvestJobTest();
    private final JobHost host = invest.host;

    @After
    public void restore() {
        invest.restore();
    }

    /**
     * With the model parameter CM012 on, the data period of the leaf organisation C01 (made in the dimension manager) is
     * opened; the page opened again shows it open as its record keeps it (A), closes it (B, row and record alike), and
     * refuses to close it a second time.
     */
    @Test
    public void dataPeriodIsOpenedAndClosed() {
        long modelId = invest.newModelWithMonths();
        host.newOrg(modelId, "C01", "Child");
        invest.openPeriod(modelId, "M_M01", "C01");
        invest.periodPage(modelId, "M_M01", "C01");
        assertEquals("A", host.current().getModel().getValue("datastatus", 0));
        host.run("row treeentryentity 0", "item toolbarap closedataperiod");
        assertEquals("B", host.current().getModel().getValue("datastatus", 0));
        assertEquals("B B", status("datastatus") + " " + status("entrystatus"));
        host.run("item toolbarap closedataperiod");
        assertEquals("[[success] 关闭期间成功。, [tip] 组织的数据期间已经关闭，不需要再关闭。]", host.messages().toString());
    }

    /** Without the model parameter CM012 the page refuses to open a period, and nothing is recorded. */
    @Test
    public void periodIsNotOpenedWithoutParameterCM012() {
        long modelId = invest.newModelWithMonths();
        host.newOrg(modelId, "C01", "Child");
        invest.periodPage(modelId, "M_M01", "C01");
        host.run("row treeentryentity 0", "item toolbarap opendataperiod");
        assertTrue(host.messages().toString(), host.messages().get(0).contains("参数CM012"));
        assertFalse(QueryServiceHelper.exists("bcm_periodmanageentity", new QFilter[0]));
    }

    /**
     * A group organisation's row first asks for the scope (bcm_rangeconfirm, PeriodManageOrgRangePlugin): on G01 over P01 and C01
     * (the organisation import), opening its data period for it and its direct children (2) opens all three. The page on the
     * root lists G01 alone below it; G01's expand loads P01 and C01 (level 3, open).
     */
    @Test
    public void groupRowOpensThePeriodsOfTheChosenScope() {
        long modelId = invest.newModelWithMonths();
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 0", "click btnok", "close", "close");
        invest.importOrgs(modelId, InvestEngineJobTest.GROUP);
        host.run("use bcm_apphome", "open bcm_configsetting", "set model " + modelId, "set number CM012", "set name Period", "set config \"1\"",
                "op save", "close");
        invest.periodPage(modelId, "M_M01", "G01");
        assertEquals(host.printed(), "bcm_rangeconfirm", host.run("row treeentryentity 0", "item toolbarap opendataperiod").getFormId());
        host.run("set radiogroup 2", "click btn_ok");
        java.util.Set<String> open = new java.util.TreeSet<>();
        QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber", new QFilter("datastatus", "=", "A").toArray())
                .forEach(row -> open.add(row.getString("orgnumber")));
        assertEquals("[C01, G01, P01]", open.toString());
        // on the root Entity the page lists it and G01; G01's expand loads the next level, a leaf's finds none
        invest.periodPage(modelId, "M_M01", "Entity");
        host.run("row treeentryentity 1 expand");
        java.util.List<String> rows = new java.util.ArrayList<>();
        host.current().getModel().getEntryEntity("treeentryentity").forEach(row -> rows.add(row.getString("number") + " " + row.get("level") + " " + row.get("datastatus")));
        assertEquals(host.printed(), "[Entity 1 null, G01 2 A, P01 3 A, C01 3 A]", rows.toString());
        host.run("row treeentryentity 3 expand");
        assertTrue(host.printed(), host.messages().contains("[tip] 当前财年期间下，没有有效的下级组织节点。"));
    }

    /**
     * The Period dimension's member page (bcm_periodmembertree, PeriodMemberEdit) opened from the manager's number link on a
     * model detailed to months and quarters: the month M_M03, the year total and the quarter Q_Q1 are renamed, saved, and
     * shown so on a fresh manager.
     */
    @Test
    public void presetPeriodsAreRenamedOnTheirPage() {
        long modelId = periodManager();
        host.run("link number 4 treeentryentity", "set name 三月W9", "op save", "close", "link number 1 treeentryentity", "set name Year", "op save",
                "close", "link number 14 treeentryentity", "set name Q1", "op save", "close", "close");
        assertEquals(host.printed(), "[M_M03 三月W9, M_YearTotal Year, Q_Q1 Q1]", periods(modelId, "M_M03", "M_YearTotal", "Q_Q1").toString());
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 期间(P)", "row treeentryentity 1 expand");
        assertEquals("三月W9", host.current().getModel().getValue("name", 4));
    }

    /**
     * With the model setting isOpenAdjust saved, the manager's addadjust on M_M06 opens its member page as an adjustment
     * period related to M_M06, refused without its fiscal year, saved with it and listed; the manager then refuses to move
     * it (调整期不支持上下移动。), and its own page refuses to add beside it.
     */
    @Test
    public void adjustmentPeriodIsMadeFromTheManager() {
        long modelId = invest.newModelWithMonths();
        host.run("open bcm_configsetting", "set model " + modelId, "set number isOpenAdjust", "set name Adjust", "set config \"1\"", "op save", "close",
                "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 期间(P)", "row treeentryentity 1 expand",
                "row treeentryentity 7", "item toolbarap addadjust", "set number M_M0601", "set name Adjust6", "op save");
        assertEquals(host.printed(), "[tip] 启用财年不能为空。", host.messages().get(host.messages().size() - 1));
        String year = QueryServiceHelper.queryOne("bcm_fymembertree", "number", new QFilter[] { new QFilter("model", "=", modelId),
                new QFilter("level", "=", 3) }).getString("number");
        host.run("set useyear " + year, "op save", "close");
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_periodmembertree", "isadjust,relatednumber,useyear,parent.number",
                new QFilter("number", "=", "M_M0601").toArray());
        assertEquals("true M_M06 " + year + " M_YearTotal", adjust.get("isadjust") + " " + adjust.get("relatednumber") + " " + adjust.get("useyear") + " "
                + adjust.get("parent.number"));
        host.run("row treeentryentity 14", "item toolbarap baritemdowm");
        assertEquals("M_M0601 [tip] 调整期不支持上下移动。", host.current().getModel().getValue("number", 14) + " " + host.messages().get(host.messages().size() - 1));
        host.run("link number 14 treeentryentity", "item toolbarap baritemaddlevel");
        assertEquals(host.printed(), "[tip] 当前维度成员不可连续新增。", host.messages().get(host.messages().size() - 1));
    }

    /**
     * The model's 13th period switched on on its edit page (monthinclude13, btn_edit) makes M_M13 under M_M12's parent, which
     * the manager lists after M_M12; the preset months it reads are written with their member rows.
     */
    @Test
    public void thirteenthPeriodIsMadeUnderTheYearTotal() {
        long modelId = invest.newModelWithMonths();
        host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model", "set monthinclude13 true", "click btn_edit", "close", "close");
        assertEquals(host.printed(), "M_YearTotal", QueryServiceHelper.queryOne("bcm_periodmembertree", "parent.number",
                new QFilter("number", "=", "M_M13").toArray()).getString("parent.number"));
        assertEquals("M_M12", QueryServiceHelper.queryOne("bcm_periodmembertree", "member.number", new QFilter("number", "=", "M_M12").toArray())
                .getString("member.number"));
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 期间(P)", "row treeentryentity 1 expand");
        assertEquals("M_M12 M_M13", host.current().getModel().getValue("number", 13) + " " + host.current().getModel().getValue("number", 14));
    }

    /** A model M001 detailed to months and quarters, its manager open on the Period dimension, the year total expanded. */
    private long periodManager() {
        host.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist", "item toolbarap tblnew", "set shownumber M001", "set number M001", "set name Group", "set isdetailtomonth true",
                "set isdetailtoqrt true", "op save", "close", "close");
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", "M001").toArray()).getLong("id");
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 期间(P)", "row treeentryentity 1 expand");
        return modelId;
    }

    private static java.util.List<String> periods(long modelId, String... numbers) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (String number : numbers) {
            names.add(number + " " + QueryServiceHelper.queryOne("bcm_periodmembertree", "name", new QFilter[] { new QFilter("model", "=", modelId),
                    new QFilter("number", "=", number) }).getString("name"));
        }
        return names;
    }

    private static String status(String field) {
        return QueryServiceHelper.queryOne("bcm_periodmanageentity", field, new QFilter("orgnumber", "=", "C01").toArray()).getString(field);
    }
}
