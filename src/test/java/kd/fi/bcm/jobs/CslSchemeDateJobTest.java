/*
 * Drives the org view enable-date dialog and the org view list's enable button through one
 * signed-in JobHost, which runs text commands against forms and reports their messages, return
 * data and state. host.restore runs after each test. The first test opens the date dialog on its
 * own. The second builds a model, organisations and three views, enables them from the list and
 * from an edit page, and then reads the stored rows back with QueryServiceHelper.
 */
package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.AbstractFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The enable date of an org view (bcm_cslschemesetdate, CslSchemeSetDatePlugin), asked before enabling it. */
public class CslSchemeDateJobTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own signed-in
     * host.
     */
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** OK without a date keeps the dialog open with a tip; with a date the dialog returns it to the list. */
    @Test
    public void enableDateIsRequiredAndReturned() {
        // OK is clicked before any date is set, so the empty error list shows that the refusal
        // arrives as a tip and not as a thrown error.
        AbstractFormView dialog = host.run("open bcm_cslschemesetdate text=Confirm_the_date", "click btnok");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertFalse("no date, no return", dialog.isClosed());
        assertNull(dialog.getReturnData());
        assertTrue(dialog.getMessages().toString(), dialog.getMessages().toString().contains("请选择生效日期"));

        // Calendar.set leaves the milliseconds at their current value, so the expected value is
        // the very Date put into the model; a date rebuilt from the same fields could differ.
        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.JANUARY, 1, 0, 0, 0);
        Date enableDate = day.getTime();
        dialog.getModel().setValue("enabledate", enableDate);
        host.run("click btnok");

        assertTrue(host.printed(), dialog.isClosed());
        assertEquals(enableDate, dialog.getReturnData());
    }

    /**
     * Org views enabled on the org view list (CslSchemeListPlugin, btn_enable): a legal view with audited organisations at
     * once; a management view (an organisation of its own, the legal view's two imported under it as shared) after its date
     * typed on the date page (the page's enabledate a date field), its organisations audited with a change
     * record from that day (CslSchemeUtils.handleEnable); one whose own organisation has nothing under it stays disabled, its
     * edit page showing handleEnable's reason.
     */
    @Test
    public void managementViewIsEnabledWithTheDayTypedOnTheDatePage() {
        long modelId = host.newModel();
        long holding = host.newOrg(modelId, "E02", "Holding", "set isindependentorg true", "set currency 1");
        // Adds E03 and E04 under the first tree row of view VE02, so the legal view has members
        // before it is enabled.
        host.run("open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "node treeviewap 组织(E)", "node cslschemetree VE02",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E03", "set name Sub3", "set currency 1", "op save", "close",
                "row treeentryentity 0", "item toolbarap baritemaddsub", "set number E04", "set name Sub4", "set currency 1", "op save", "close",
                "close");
        String list = "open bcm_cslschemelist KEY_MODEL_ID=\"" + modelId + "\"";
        // Row 1 is the legal view, which is enabled without the date page, so the list stays the
        // current form.
        AbstractFormView legal = host.run("use bcm_apphome", list, "select 1", "item toolbarap btn_enable");
        assertEquals(host.printed(), "bcm_cslschemelist", host.current().getFormId());
        assertTrue(host.printed(), legal.getMessages().contains("[success] 启用成功。"));
        long legalView = view(modelId, "VE02").getLong("id");
        // Makes VM02 with its own organisation G02 and imports Holding from the legal view under
        // it, then makes VM03 whose only organisation, G03, has nothing under it.
        host.run("close", "open bcm_cslscheme model=" + modelId + " isScheme=true", "set number VM02", "set name VM02", "op save",
                "click btn_quickimport", "set number G02", "set name Group2", "click btnok", "use bcm_cslschemeedit", "item toolbarap bar_save",
                "item toolbarap bar_import", "node cslschemetree " + legalView, "node waitforselecttree " + holding, "set combo_range 20",
                "click btn_ok", "use bcm_cslschemeedit", "item toolbarap bar_save", "close", "open bcm_cslscheme model=" + modelId
                + " isScheme=true", "set number VM03", "set name VM03", "op save", "click btn_quickimport", "set number G03", "set name Group3",
                "click btnok", "use bcm_cslschemeedit", "item toolbarap bar_save", "close");

        // Row 2 is VM02; OK on the date page with no date gives the tip and keeps that page open.
        AbstractFormView dialog = host.run(list, "select 2", "item toolbarap btn_enable", "click btnok");
        assertEquals(host.printed(), "bcm_cslschemesetdate", dialog.getFormId());
        assertTrue(host.printed(), dialog.getMessages().contains("[tip] 请选择生效日期。"));
        // Typing the date and confirming returns to the list, whose messages carry the enable
        // result.
        AbstractFormView shown = host.run("set enabledate 2026-03-15", "click btnok", "use bcm_cslschemelist");
        assertEquals(host.printed(), "[]", JobHost.errors(dialog).toString());
        assertTrue(host.printed(), dialog.isClosed());
        assertTrue(host.printed(), shown.getMessages().contains("[success] 启用成功。"));
        assertTrue(host.printed(), view(modelId, "VM02").getBoolean("isenable"));
        StringBuilder orgs = new StringBuilder();
        // Rows are ordered by number, and each is printed as number, status, change type and
        // effective day. The shared E03 and E04 and the own G02 all expect status C with
        // initNewlyAdded on the typed day.
        for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "number,status,bizchangerds.changetype,bizchangerds.bizeffdate",
                new QFilter("cslscheme", "=", view(modelId, "VM02").getLong("id")).toArray(), "number")) {
            orgs.append(org.getString("number")).append(' ').append(org.getString("status")).append(' ').append(org.getString("bizchangerds.changetype"))
                    .append(' ').append(new java.text.SimpleDateFormat("yyyy-MM-dd").format(org.getDate("bizchangerds.bizeffdate"))).append("; ");
        }
        assertEquals("E03 C initNewlyAdded 2026-03-15; E04 C initNewlyAdded 2026-03-15; G02 C initNewlyAdded 2026-03-15; ", orgs.toString());

        // Row 3 is VM03; the list reports only a generic failure, so the reason is checked on its
        // edit page next.
        host.run("select 3", "item toolbarap btn_enable", "set enabledate 2026-03-15", "click btnok", "use bcm_cslschemelist");
        assertTrue(host.printed(), shown.getMessages().contains("[message] 启用失败。"));
        // The edit page's enable names each merge organisation without members, here G03 Group3,
        // and the view stays disabled.
        AbstractFormView edit = host.run("link number 3", "item toolbarap bar_enable", "set enabledate 2026-03-15", "click btnok", "use bcm_cslschemeedit");
        assertTrue(host.printed(), edit.getMessages().toString().contains("[message] 启用失败，请点击查看失败详情。 / 下列合并组织下无成员，不能启用：\nG03 Group3"));
        assertFalse(host.printed(), view(modelId, "VM03").getBoolean("isenable"));
    }

    /**
     * Looks up a view by model and number, reading only its id and enable flag.
     */
    private static DynamicObject view(long modelId, String number) {
        return QueryServiceHelper.queryOne("bcm_cslscheme", "id,isenable", new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }
}
