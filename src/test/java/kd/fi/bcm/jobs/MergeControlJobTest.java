package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;
import kd.fi.bcm.business.mergecontrol.MergeCondition;

/** Merge control: the confirm dialog before a merge calculation (bcm_mergecalconfirm, MergeCalConfirmPlugin). */
public class MergeControlJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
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

    /** The check confirm (bcm_checkconfirm, CheckConfirmPlugin) hands the chosen check condition back on OK. */
    @Test
    public void checkConfirmReturnsTheChosenCheckCondition() {
        AbstractFormView dialog = host.run("open bcm_checkconfirm", "set radiogroupfield 2", "click btn_ok");
        assertTrue(host.printed(), dialog.isClosed());
        assertEquals(2, ((MergeCondition) dialog.getReturnData()).getCheckCondition());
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
}
