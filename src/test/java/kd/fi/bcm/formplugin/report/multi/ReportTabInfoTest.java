/*
 * Shows how ReportTabInfo.getOrg picks the org. From a "|"-separated tab key it takes the second
 * part when there are exactly two parts, and the first part otherwise. For source type "adjust" it
 * uses the id of the bcm_entitymembertree filter instead.
 */
package kd.fi.bcm.formplugin.report.multi;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReportTabInfoTest {

    // ---- getOrg: from the tab key, or from the entity filter of adjustment tabs

    @Test
    public void orgIsTheSecondPartOfATwoPartKey() {
        assertEquals("1001", new ReportTabInfo("tpl|1001", "n", 1L, 2L).getOrg());
    }

    @Test
    public void orgIsTheFirstPartOfOtherKeys() {
        assertEquals("1001", new ReportTabInfo("1001", "n", 1L, 2L).getOrg());
        assertEquals("tpl", new ReportTabInfo("tpl|1001|x", "n", 1L, 2L).getOrg());
    }

    @Test
    public void adjustmentTabTakesOrgFromTheEntityFilter() {
        ReportTabInfo t = new ReportTabInfo("tpl|1001", "n", 1L, 2L);
        t.setSourcetype("adjust");
        // Without that filter, an adjustment tab reports "0" even though its key holds 1001.
        assertEquals("0", t.getOrg());
        Map<String, Object> entity = new HashMap<>();
        entity.put("id", 2002L);
        t.putFilter("bcm_entitymembertree", entity);
        assertEquals("2002", t.getOrg());
    }
}
