/*
 * Tests ResultPageManager, which hands out the member groups of a ResultPage, stored under a
 * position key, one page at a time, and which can be saved to and restored from a PageCache. A
 * page holds up to pageSize groups in insertion order, and a negative size returns all that
 * remain. getAllRows returns every group regardless of what was already handed out.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.business.sql.MemberGroupKey;
import kd.fi.bcm.business.sql.Row;

public class ResultPageManagerTest {

    private static MemberGroupKey key(String member) {
        // A single member value forms the group key, so k.getValue(0) gives it back.
        return MemberGroupKey.create(Collections.<Object>singletonList(member));
    }

    /** Five member groups G0..G4 of one row each, in this order. */
    private static ResultPageManager manager(int pageSize) {
        // LinkedHashMap keeps G0 to G4 in insertion order, which the expected page contents depend
        // on.
        Map<MemberGroupKey, List<Row>> rows = new LinkedHashMap<>();
        for (int i = 0; i < 5; i++) {
            List<Row> group = new ArrayList<>();
            group.add(new Row(null, new Object[]{"G" + i, i}));
            rows.put(key("G" + i), group);
        }
        ResultPageManager m = new ResultPageManager(pageSize);
        m.put("pos1", new ResultPage(rows));
        return m;
    }

    private static List<Object> firstMembers(Map<MemberGroupKey, List<Row>> page) {
        List<Object> out = new ArrayList<>();
        for (MemberGroupKey k : page.keySet()) {
            out.add(k.getValue(0));
        }
        return out;
    }

    // ---- paging: each group handed out once, in order

    @Test
    public void pagesFollowTheGroupOrderAndEndEmpty() {
        ResultPageManager m = manager(2);
        assertEquals(java.util.Arrays.asList("G0", "G1"), firstMembers(m.getNextPageRows("pos1")));
        assertEquals(java.util.Arrays.asList("G2", "G3"), firstMembers(m.getNextPageRows("pos1")));
        // Five groups at two per page give pages of 2, 2 and 1 groups, followed by an empty map.
        assertEquals(java.util.Arrays.asList("G4"), firstMembers(m.getNextPageRows("pos1")));
        assertTrue(m.getNextPageRows("pos1").isEmpty());
        // After the pages are used up, getAllRows still returns all five groups.
        assertEquals(5, m.getAllRows("pos1").size());
    }

    @Test
    public void negativePageSizeGivesAllRemainingGroups() {
        ResultPageManager m = manager(2);
        m.getNextPageRows("pos1");
        m.setPageSize(-1);
        // One page of two has already been taken, so a size of -1 returns the other three at once.
        assertEquals(java.util.Arrays.asList("G2", "G3", "G4"), firstMembers(m.getNextPageRows("pos1")));
    }

    @Test
    public void unknownPositionGivesEmptyMaps() {
        ResultPageManager m = manager(2);
        assertTrue(m.getNextPageRows("nowhere").isEmpty());
        assertTrue(m.getAllRows("nowhere").isEmpty());
    }

    // ---- page cache: the cursor survives a round trip, clearCache forgets it

    @Test
    public void cachedManagerContinuesWhereItStopped() {
        PageCache cache = new PageCache("p1");
        ResultPageManager m = manager(2);
        m.getNextPageRows("pos1");
        m.cacheManager(cache);

        // The page size argument replaces the cached one (2 becomes 3), while the position reached
        // before caching is kept, so the next page starts at G2.
        ResultPageManager again = ResultPageManager.getOrInitResultPageManager(3, cache);
        assertEquals(3, again.getPageSize());
        assertEquals(java.util.Arrays.asList("G2", "G3", "G4"), firstMembers(again.getNextPageRows("pos1")));

        ResultPageManager.clearCache(cache);
        assertNull(cache.get(ResultPageManager.CACHEKEY));
        // After clearCache, a new manager starts empty instead of restoring the old one.
        assertTrue(ResultPageManager.getOrInitResultPageManager(3, cache).isEmpty());
    }
}
