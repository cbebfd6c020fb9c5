package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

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

    /** A menu saved from the list's new page (refused without a name) is listed with its creator as the one who sees it;
     *  the distribution page opens on the menu with that user, adds another user picked from the platform's users and
     *  saves, the list showing both. */
    @Test
    public void aGuideMenuIsSavedWithItsCreatorAndDistributed() {
        host.newModel();
        AbstractFormView menu = host.run("open bcm_guidemenulist", "item toolbarap btn_new", "set name \"\"", "op save");
        assertTrue(menu.getMessages().toString(), menu.getMessages().contains("[tip] 名称未填写。"));
        AbstractFormView list = host.run("set name Closing", "op save", "use bcm_guidemenulist");
        assertEquals(1, list.getModel().getEntryRowCount("treeentryentity"));
        assertEquals("Closing administrator", list.getModel().getValue("name", 0) + " " + list.getModel().getValue("distribution", 0));
        AbstractFormView perm = host.run("select 0", "item toolbarap btn_distribution");
        assertEquals("bcm_guidemenuperm", perm.getFormId());
        assertEquals("1", String.valueOf(perm.getModel().getEntryEntity("guidepermentry").get(0).get("eusers")));
        host.run("item advcontoolbarap adduser", "select 1", "click btnok", "use bcm_guidemenuperm", "op donothing");
        assertTrue(list.getMessages().toString(), list.getMessages().contains("[success] 分配成功。"));
        assertEquals("administrator，auditor", list.getModel().getValue("distribution", 0));
    }
}
