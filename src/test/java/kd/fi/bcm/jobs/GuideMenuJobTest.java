package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;

/** The guide (bcm_guide): its switch page (bcm_guideinitialize), where the context is chosen; the guide menus
 *  (GuideMenuListPlugin, GuideMenuEditPlugin) and who sees them (GuideMenuPermEditPlugin). */
public class GuideMenuJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** The guide opens with its message control; its switch page refuses a context with empty dimensions. */
    @Test
    public void theGuideOpensAndItsSwitchPageRefusesAnEmptyContext() {
        long modelId = host.newModel();
        AbstractFormView guide = host.run("open bcm_guide");
        assertEquals("[]", JobHost.errors(guide).toString());
        AbstractFormView init = host.run("set model " + modelId, "click btn_switch", "click btn_confirm");
        assertEquals("bcm_guideinitialize", init.getFormId());
        assertTrue(init.getMessages().toString(), init.getMessages().contains("[tip] 请选择组织视图、期间、情景、财年、体系、币种。"));
    }

    /** A menu saved from the list's new page (refused without a name) is listed with its creator as the one who sees it; a second
     *  one saved with the first row chosen is its child, shown under it, and so again once the reopened list expands the parent;
     *  the child's distribution page opens on it with that user, adds another user picked from the platform's users and saves,
     *  the list showing both. */
    @Test
    public void aGuideMenuIsSavedWithItsCreatorAndDistributed() {
        host.newModel();
        AbstractFormView menu = host.run("open bcm_guidemenulist", "item toolbarap btn_new", "set name \"\"", "op save");
        assertTrue(menu.getMessages().toString(), menu.getMessages().contains("[tip] 名称未填写。"));
        AbstractFormView list = host.run("set name Closing", "op save", "use bcm_guidemenulist", "row treeentryentity 0", "item toolbarap btn_new",
                "set name Sub", "op save", "use bcm_guidemenulist");
        assertEquals("Closing administrator|Sub administrator", rows(list));
        assertEquals(list.getModel().getValue("id", 0), list.getModel().getEntryRowEntity("treeentryentity", 1).get("pid"));
        list = host.run("close", "open bcm_guidemenulist", "row treeentryentity 0 expand");
        assertEquals("Closing administrator|Sub administrator", rows(list));
        AbstractFormView perm = host.run("row treeentryentity 1", "item toolbarap btn_distribution");
        assertEquals("Sub", String.valueOf(perm.getModel().getValue("name")));
        assertEquals("1", String.valueOf(perm.getModel().getEntryEntity("guidepermentry").get(0).get("eusers")));
        host.run("item advcontoolbarap adduser", "select 1", "click btnok", "use bcm_guidemenuperm", "op donothing");
        // the page's plug-in cancels the no-op operation to save the distribution itself: the operation is cancelled, not failed
        assertTrue(host.printed(), host.printed().contains("  donothing: cancelled"));
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 分配成功。"));
        assertEquals("Closing administrator|Sub administrator，auditor", rows(list));
    }

    /**
     * The guide's page (bcm_guideoppage), opened from the guide's switch page on a chosen context (the model's legal view made
     * on its form, the currency EC picked on its member picker): its menu tree shows the menus made on the menu list, the
     * children under their parent; a click on a menu by its name opens the app menu's page it names (picked on the menu's
     * field from the app's menus) in the guide's child page, a menu without a page opens none; its menu icon slides in the
     * dimension panel (bcm_guidemenu_dimension) on the guide's context; the app menu's entry (bcm_guidejump) opens the page again.
     */
    @Test
    public void theGuidePageShowsTheMenusAndTakesAClickOnOne() {
        long modelId = host.newModel();
        host.run("open bcm_guidemenulist", "item toolbarap btn_new", "set name Closing", "op save", "use bcm_guidemenulist", "row treeentryentity 0",
                "item toolbarap btn_new", "set name Sub", "op save", "use bcm_guidemenulist", "row treeentryentity 0", "item toolbarap btn_new",
                "set name Tasks", "f7 menu", "select 1", "click btnok", "use bcm_guidemenu", "op save", "close", "close",
                "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VE01", "set name VE01", "set islegalorgview true", "op save", "close");
        long closing = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_guidemenu", "id", new kd.bos.orm.query.QFilter("name", "=", "Closing").toArray()).getLong("id");
        long sub = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_guidemenu", "id", new kd.bos.orm.query.QFilter("name", "=", "Sub").toArray()).getLong("id");
        long scheme = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_cslscheme", "id", new kd.bos.orm.query.QFilter("number", "=", "VE01").toArray()).getLong("id");
        host.enableOrgView(modelId, scheme); // the guide's view picker offers enabled views
        AbstractFormView init = host.run("use bcm_apphome", "open bcm_guide", "set model " + modelId, "click btn_switch", "f7 cslscheme " + scheme, "f7 currency",
                "row treeentryentity 1", "click btnok", "use bcm_guideinitialize", "click btn_confirm");
        assertTrue(init.getMessages().toString(), init.getMessages().contains("[tip] 请选择期间、情景、财年。"));
        for (String[] pick : new String[][] { { "scenario", "Scenario" }, { "year", "FY2026" }, { "period", "M_YearTotal" } }) {
            AbstractFormView picker = host.run("f7 " + pick[0]);
            host.run("row treeentryentity " + ReportPageJobTest.row(picker, pick[1]), "click btnok", "use bcm_guideinitialize");
        }
        AbstractFormView page = host.run("click btn_confirm", "print");
        assertEquals(host.printed(), "bcm_guideoppage", page.getFormId());
        long tasks = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_guidemenu", "id", new kd.bos.orm.query.QFilter("name", "=", "Tasks").toArray()).getLong("id");
        assertTrue(host.printed(), host.printed().contains("control TreeMenu[navigationbar] nodes=1\n  " + closing + " <- 0: Closing\n  " + sub + " <- " + closing + ": Sub\n  "
                + tasks + " <- " + closing + ": Tasks\n"));
        host.run("node navigationbar Sub");
        assertEquals("[]", JobHost.errors(page).toString());
        AbstractFormView opened = host.run("node navigationbar Tasks");
        assertEquals("[]", JobHost.errors(page).toString());
        assertEquals("bcm_mytask", opened.getFormId());
        assertEquals("bcm_guidechildpage", opened.getParentView().getFormId());
        AbstractFormView panel = host.run("use bcm_guideoppage", "click menulisticon"); // the dimension panel slid in shows the guide's context
        assertEquals(host.printed(), "bcm_guidemenu_dimension []", panel.getFormId() + " " + JobHost.errors(page));
        assertEquals(scheme, ((DynamicObject) panel.getModel().getValue("cslscheme")).getLong("id"));
        AbstractFormView jumped = host.run("use bcm_apphome", "open bcm_guidejump"); // the app menu's entry opens the guide page again
        assertEquals(host.printed(), "bcm_guideoppage []", jumped.getFormId() + " " + JobHost.errors(jumped));
        assertEquals(scheme, ((DynamicObject) jumped.getModel().getValue("cslscheme")).getLong("id"));
    }

    /** The list's rows: each one's name and who sees it. */
    private static String rows(AbstractFormView list) {
        StringBuilder rows = new StringBuilder();
        for (int row = 0; row < list.getModel().getEntryRowCount("treeentryentity"); row++) {
            rows.append(row == 0 ? "" : "|").append(list.getModel().getValue("name", row)).append(' ').append(list.getModel().getValue("distribution", row));
        }
        return rows.toString();
    }
}
