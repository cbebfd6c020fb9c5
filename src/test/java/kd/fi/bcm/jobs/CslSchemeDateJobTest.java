package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;

/** The enable date of an org view (bcm_cslschemesetdate, CslSchemeSetDatePlugin), asked before enabling it. */
public class CslSchemeDateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** OK without a date keeps the dialog open with a tip; with a date the dialog returns it to the list. */
    @Test
    public void enableDateIsRequiredAndReturned() {
        AbstractFormView dialog = host.run("open bcm_cslschemesetdate text=Confirm_the_date", "click btnok");
        assertEquals("[]", JobHost.errors(dialog).toString());
        assertFalse("no date, no return", dialog.isClosed());
        assertNull(dialog.getReturnData());
        assertTrue(dialog.getMessages().toString(), dialog.getMessages().toString().contains("请选择生效日期"));

        Calendar day = Calendar.getInstance();
        day.set(2030, Calendar.JANUARY, 1, 0, 0, 0);
        Date enableDate = day.getTime();
        dialog.getModel().setValue("enabledate", enableDate);
        host.run("click btnok");

        assertTrue(host.printed(), dialog.isClosed());
        assertEquals(enableDate, dialog.getReturnData());
    }
}
