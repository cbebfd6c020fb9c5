package kd.fi.bcm.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;

/** The report list (bcm_report_list, ReportListPlugin) sits behind the group report licence. */
public class ReportLicenceJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        DB.execute(DBRoute.meta, "delete from t_bas_industry_version where fproductnumber = ?", new Object[] { "cosmic_bos" });
        host.restore();
    }

    /** On a platform past 4.0 the licence service is asked; it refuses, so the list does not open. */
    @Test
    public void reportListIsRefusedWithoutALicence() {
        DB.execute(DBRoute.meta, "insert into t_bas_industry_version (fid, fproductnumber, fversion) values (?, ?, ?)",
                new Object[] { 990001L, "cosmic_bos", "5.0.011.0" });
        IFormView home = host.current();

        host.run("open bcm_report_list");

        assertTrue("no report list page opened", host.current() == home);
        assertTrue(JobHost.errors(home).toString(), JobHost.errors(home).contains("[error] No licence is installed on the stand-in platform."));
    }
}
