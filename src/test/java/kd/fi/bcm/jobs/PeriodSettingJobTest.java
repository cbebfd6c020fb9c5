package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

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

    private static String status(String field) {
        return QueryServiceHelper.queryOne("bcm_periodmanageentity", field, new QFilter("orgnumber", "=", "C01").toArray()).getString(field);
    }
}
