package kd.fi.bcm.formplugin.licence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;

public class BcmLicenceControlTest {

    private static final String SEEDED = "6.2.000.0";

    private static void platformVersion(String v) {
        // Rewrites the platform product's version row in the meta database; each caller relies on
        // restoreSeededVersion to undo it.
        DB.update(DBRoute.meta, "update t_bas_industry_version set fversion = ? where fproductnumber = ?", new Object[]{v, "cosmic_bos"});
    }

    @After
    public void restoreSeededVersion() {
        platformVersion(SEEDED);
        ThreadCache.clear();
    }

    private static FormShowParameter form(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return p;
    }

    // ---- check: licensed forms against a refusing licence service on a current platform

    @Test
    public void groupReportFormsAreRefused() {
        for (String formId : new String[]{"bcm_report_list", "bcm_cslreport_list", "bcm_rptadjustentry_offset", "bcm_checkrecordlist"}) {
            // Called with no app id; each of these forms must get a non-null result that denies
            // the licence.
            LicenseCheckResult r = BcmLicenceControl.check(null, formId);
            assertNotNull(formId, r);
            assertFalse(formId, r.getHasLicense());
        }
    }

    @Test
    public void financialAnalysisFormIsRefused() {
        assertFalse(BcmLicenceControl.check("bcm", "far_myanalysislist").getHasLicense());
    }

    @Test
    public void rpaSchemeFormIsRefused() {
        assertFalse(BcmLicenceControl.check(null, "bcm_isrptschemelist").getHasLicense());
    }

    @Test
    public void formsWithoutARuleGetNull() {
        assertNull(BcmLicenceControl.check("bcm", "bcm_model"));
        // These forms get null, not a refused result, whether the app id is bcm or null.
        assertNull(BcmLicenceControl.check(null, "fidm_model"));
    }

    // ---- platform version from the database

    @Test
    public void platformVersionIsTheSeededOne() {
        assertEquals(SEEDED, BcmLicenceControl.getPlatFormVersion());
        assertFalse(BcmLicenceControl.lessThanV6());
    }

    @Test
    public void oldPlatformUsesTheOldLockScheme() {
        platformVersion("5.0.011.0");
        // Cleared after the write so nothing cached on this thread from before it is reused by
        // lessThanV6.
        ThreadCache.clear();
        assertTrue(BcmLicenceControl.lessThanV6());
    }

    // ---- checkByVersion: fidm/far and RPA forms need platform 5.0.011.0

    @Test
    public void currentPlatformShowsEveryForm() {
        // null means the form may open.
        assertNull(BcmLicenceControl.checkByVersion(form("fidm_report")));
        assertNull(BcmLicenceControl.checkByVersion(form("bcm_isrptschemelist")));
    }

    @Test
    public void oldPlatformBlocksFidmAndFarFormsButTheWhitelistedOne() {
        platformVersion("5.0.010.0");
        String msg = BcmLicenceControl.checkByVersion(form("far_analysis"));
        assertNotNull(msg);
        // The message names the required version held in FIDIMANDFAR_VERSION.
        assertTrue(msg, msg.contains(BcmLicenceControl.FIDIMANDFAR_VERSION));
        // fidm_model is let through even on the old platform, as is bcm_model.
        assertNull(BcmLicenceControl.checkByVersion(form("fidm_model")));
        assertNull(BcmLicenceControl.checkByVersion(form("bcm_model")));
    }

    @Test
    public void oldPlatformChecksTheBillFormOfAList() {
        platformVersion("5.0.010.0");
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        // For a list, the bill form id decides rather than the generic list form id, so a fidm
        // bill shown through bos_list is blocked.
        list.setBillFormId("fidm_dimension");
        assertNotNull(BcmLicenceControl.checkByVersion(list));
    }

    @Test
    public void oldPlatformHidesRpaSchemesWhenNotSwitchedOn() {
        platformVersion("5.0.010.0");
        String msg = BcmLicenceControl.checkByVersion(form("bcm_isrptschemelist"));
        assertNotNull(msg);
        assertTrue(msg, msg.contains("5.0.011.0"));
    }
}
