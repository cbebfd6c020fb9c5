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
}
