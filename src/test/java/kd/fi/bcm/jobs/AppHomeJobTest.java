package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Sign-in and the app home (BcmAppHomePlugin). */
public class AppHomeJobTest {
    private JobHost first;

    @After
    public void restore() {
        first.restore();
    }

    /** The first sign-in shows the menu upgrade notice once and records that the user has seen it. */
    @Test
    public void firstSignInShowsMenuUpgradeNoticeOnce() {
        first = new JobHost().signIn();
        AbstractFormView home = (AbstractFormView) first.current();
        assertEquals("bcm_apphome", home.getFormId());
        assertTrue(first.printed(), count(home.getMessages(), "[form] opened bcm_menutext") == 1);
        assertFalse(first.printed(), first.printed().contains("BcmAppHomePlugin cannot be created"));
        assertNotNull("navigation rendered", home.getPageCache().get("navigation"));

        DynamicObject seen = BusinessDataServiceHelper.loadSingle("bcm_menuupgrade", "user.id,menuedition,apptype",
                new QFilter[] { new QFilter("user", "=", 1L), new QFilter("apptype", "=", "1") });
        assertNotNull("upgrade record saved", seen);
        assertEquals(20220318L, seen.getLong("menuedition"));

        Launcher again = new Launcher(new PrintStream(new ByteArrayOutputStream()));
        again.signIn("bcm_apphome");
        assertEquals(0, count(((AbstractFormView) again.getCurrent()).getMessages(), "[form] opened bcm_menutext"));
    }

    private static int count(List<String> messages, String prefix) {
        int n = 0;
        for (String m : messages) {
            if (m.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The home of the app far (far_apphome, FarAppHomePlugin; the platform opens an app's home page) keeps for the user the page its
     * tab shows: its own number once opened, the list's bill once a list opened from it is shown in its tab.
     */
    @Test
    public void farAppHomeKeepsThePageItsTabShows() {
        first = new JobHost();
        first.launcher.signIn("far_apphome");
        String key = kd.bos.context.RequestContext.get().getCurrUserId() + "selectTab";
        assertEquals("far_apphome", kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get(key));
        AbstractFormView list = first.run("open bcm_modellist");
        first.run("use far_apphome", "tab _submaintab_ " + list.getPageId());
        assertEquals(first.printed(), "bcm_model", kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get(key));
    }

    /**
     * The report app's home report_apphome_new (ReportAppHomePlugin), opened as the platform opens the home of the app rpt: the
     * report app's menu upgrade notice once (its own record, apptype 2), and its menus without the old task list bcm_tasklist.
     */
    @Test
    public void reportAppHomeShowsItsNoticeOnceAndHidesTheOldTaskList() {
        first = new JobHost().signIn();
        AbstractFormView home = first.run("use bcm_apphome", "open report_apphome_new appId=rpt", "close");
        assertEquals("report_apphome_new", home.getFormId());
        assertEquals(first.printed(), 1, count(home.getMessages(), "[form] opened bcm_menutext"));
        String navigation = home.getPageCache().get("navigation");
        assertTrue(navigation, navigation.contains("bcm_report_list") && !navigation.contains("bcm_tasklist"));
        assertNotNull(BusinessDataServiceHelper.loadSingle("bcm_menuupgrade", "user.id,menuedition,apptype",
                new QFilter[] { new QFilter("user", "=", 1L), new QFilter("apptype", "=", "2") }));
        AbstractFormView again = first.run("close", "open report_apphome_new appId=rpt");
        assertEquals(first.printed(), 0, count(again.getMessages(), "[form] opened bcm_menutext"));
    }

    /**
     * The report loading page (bcm_reportloading; no code opens it: the report publish does, and marks its end in the app cache as rpt_pub,
     * which is put here in code) starts its bar at 50 and, at the browser's next poll, closes and takes the mark away.
     */
    @Test
    public void reportLoadingClosesOnceThePublishIsMarked() {
        first = new JobHost().signIn();
        AbstractFormView loading = first.run("open bcm_reportloading", "print");
        assertEquals("bcm_reportloading", loading.getFormId());
        assertTrue(first.printed(), first.printed().contains("ProgressBar[progressbarap] percent=50, started=true"));
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put("rpt_pub", "1");
        ((kd.bos.form.control.ProgressBar) loading.getControl("progressbarap")).tick();
        assertTrue(loading.isClosed());
        assertEquals(null, kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get("rpt_pub", String.class));
    }

    /** Polled while the publish is not marked yet, the report loading page stays open at 50 and says it is still creating. */
    @Test
    public void reportLoadingStaysOpenUntilThePublishIsMarked() {
        first = new JobHost().signIn();
        AbstractFormView loading = first.run("open bcm_reportloading", "tick progressbarap", "print");
        assertFalse(loading.isClosed());
        assertTrue(first.printed(), first.printed().contains("ProgressBar[progressbarap] percent=50, started=true, text=创建中，请稍候。"));
    }

    /**
     * The home page's financial card in the report app (CardFinancial.presetNewData) on a report model detailed to months, its
     * accounts R1050 and R1150 made on the dimension manager: picking the model presets the card's rows of those accounts on the
     * model's monthly scenario MRpt and IRpt, which the card lists once its organisation, year, period and currency are picked.
     */
    @Test
    public void financialCardPresetsItsRowsOnAReportModel() {
        first = new JobHost().signIn();
        first.run("open bcm_datasourceedit", "set number DS01", "set name Cube1", "set serveraddress 127.0.0.1", "set port 8080", "op save", "close",
                "open bcm_modellist appId=rpt", "item toolbarap tblnew", "set shownumber R001", "set number R001", "set name Report",
                "set isdetailtomonth true", "op save", "close", "close");
        long modelId = BusinessDataServiceHelper.loadSingle("bcm_model", "id", new QFilter("shownumber", "=", "R001").toArray()).getLong("id");
        first.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\" appId=rpt", "node treeviewap 币种(C)", "item toolbarap baritemsysimp",
                "select 0", "click btnok", "close", "node treeviewap 组织(E)", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E01",
                "set name E01", "f7 currency 1", "op save", "close", "node treeviewap 科目(A)", "row treeentryentity 0", "item toolbarap baritemaddsub",
                "set number R1050", "set name Assets", "op save", "close", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number R1150",
                "set name Liabilities", "op save", "close", "close");
        AbstractFormView card = first.run("open bcm_card_financial appId=rpt", "set model " + modelId, "f7 entity " + member(modelId, "bcm_entitymembertree", "E01"),
                "f7 year " + member(modelId, "bcm_fymembertree", "FY2026"), "f7 period " + member(modelId, "bcm_periodmembertree", "M_M01"),
                "f7 currency " + member(modelId, "bcm_currencymembertree", "CNY"));
        assertEquals(first.printed(), 2, card.getModel().getEntryRowCount("menuentry_fi"));
        assertEquals(2, BusinessDataServiceHelper.load("bcm_dimensionselect", "id", new QFilter("model", "=", modelId)
                .and("scenario", "=", member(modelId, "bcm_scenemembertree", "MRpt")).and("process.number", "=", "IRpt").toArray()).length);
    }

    private static long member(long modelId, String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("model", "=", modelId).and("number", "=", number).toArray()).getLong("id");
    }
}
