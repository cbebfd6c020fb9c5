package kd.fi.bcm.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.form.IFormView;

/** The report list (bcm_report_list, ReportListPlugin) sits behind the group report licence. */
public class ReportLicenceJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /** On the seeded platform (past 4.0) the licence service is asked; it refuses, so the list does not open. */
    @Test
    public void reportListIsRefusedWithoutALicence() {
        IFormView home = host.current();

        host.run("open bcm_report_list");

        assertTrue("no report list page opened", host.current() == home);
        assertTrue(JobHost.errors(home).toString(), JobHost.errors(home).contains("[error] No licence is installed on the stand-in platform."));
    }
}
