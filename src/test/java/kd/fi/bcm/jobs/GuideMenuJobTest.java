package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.AbstractFormView;

/** The guide (bcm_guide): its switch page (bcm_guideinitialize), where the context is chosen. */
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
}
