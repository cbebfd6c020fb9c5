/*
 * Tests VersionService.getVersionInfos. It returns the platform version row first, followed by at
 * most one industry row: the one with the highest version. A product like other_product is ignored
 * even when its version is higher. Rows inserted by a test use fixed ids t1 to t3 and are deleted
 * after each test.
 */
package kd.fi.bcm.formplugin.licence;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class VersionServiceTest {

    @After
    public void removeIndustryRows() {
        DB.update(DBRoute.meta, "delete from t_bas_industry_version where fid in (?, ?, ?)", new Object[]{"t1", "t2", "t3"});
    }

    private static void insert(String id, String product, String version) {
        DB.update(DBRoute.meta, "insert into t_bas_industry_version (fid, fproductnumber, fversion, fupgradetime) values (?, ?, ?, current_timestamp)",
                new Object[]{id, product, version});
    }

    // ---- getVersionInfos: the platform row first, then the highest industry row

    @Test
    public void platformRowAloneWhenNoIndustryIsInstalled() {
        List<Version> v = VersionService.getVersionInfos();
        assertEquals(1, v.size());
        assertEquals("cosmic_bos", v.get(0).getProductNumber());
        // Relies on the seeded platform row, the same value the licence tests restore.
        assertEquals("6.2.000.0", v.get(0).getVersion());
    }

    @Test
    public void highestIndustryVersionFollowsThePlatformRow() {
        insert("t1", "constellation_fi", "3.1.0");
        insert("t2", "constellation_hr", "3.4.0");
        // other_product has the highest version yet is skipped; among the remaining rows 3.4.0
        // beats 3.1.0.
        insert("t3", "other_product", "9.9.9");
        List<Version> v = VersionService.getVersionInfos();
        assertEquals(2, v.size());
        assertEquals("cosmic_bos", v.get(0).getProductNumber());
        assertEquals("constellation_hr", v.get(1).getProductNumber());
        assertEquals("3.4.0", v.get(1).getVersion());
    }
}
