/*
 * QueryDataTabManger keeps an ordered list of SQL tabs and one separate OLAP tab. Adding a SQL tab
 * with a key already present removes the old entry and appends a new one. Adding an OLAP tab
 * updates the single slot in place. getLastTabKey passes over OLAP tabs and gives "tabpageap2"
 * when there is no SQL tab.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class QueryDataTabMangerTest {

    /**
     * Collects tab keys in list order, so the tests can check ordering.
     */
    private static List<String> keys(QueryDataTabManger m) {
        List<String> out = new ArrayList<>();
        for (QueryDataTabManger.QueryDataTabInfo t : m.getListTabs()) {
            out.add(t.getTabKey());
        }
        return out;
    }

    // ---- SQL tabs: one per key, the newest last

    @Test
    public void reAddedKeyMovesToTheEndWithItsNewParameters() {
        QueryDataTabManger m = new QueryDataTabManger();
        m.addSqlQueryDataTabInfo("t1", "one", new HashMap<String, Object>());
        m.addSqlQueryDataTabInfo("t2", "two", new HashMap<String, Object>());
        HashMap<String, Object> p = new HashMap<>();
        p.put("sql", "select 1");
        // "t1" is added again with a new name and a parameter map holding "sql".
        m.addSqlQueryDataTabInfo("t1", "one again", p);
        // The old "t1" entry is gone, and the new one follows "t2".
        assertEquals(java.util.Arrays.asList("t2", "t1"), keys(m));
        assertEquals("one again", m.getListTabs().get(1).getTabName());
        assertEquals("select 1", m.getListTabs().get(1).getCommomnParams().get("sql"));
    }

    // ---- the OLAP tab is a single slot, updated in place

    @Test
    public void olapTabIsOneSlotUpdatedInPlace() {
        QueryDataTabManger m = new QueryDataTabManger();
        QueryDataTabManger.QueryDataTabInfo first = m.addOlapQueryDataTabInfo("o1", "olap", new HashMap<String, Object>());
        QueryDataTabManger.QueryDataTabInfo second = m.addOlapQueryDataTabInfo("o2", "olap 2", new HashMap<String, Object>());
        // The second call returns the same object, with its key and name overwritten.
        assertSame(first, second);
        assertEquals("o2", m.getQueryDataTabs().getTabKey());
        assertTrue(m.getQueryDataTabs().isOlapTab());
        // The OLAP slot is not counted as a tab.
        assertEquals(0, m.getTabCount());
    }

    // ---- getLastTabKey: the newest SQL tab, never the OLAP one

    @Test
    public void lastTabIsTheNewestSqlTabOrTheDefault() {
        QueryDataTabManger m = new QueryDataTabManger();
        // With no SQL tab yet, the default key is returned.
        assertEquals("tabpageap2", m.getLastTabKey());
        m.addSqlQueryDataTabInfo("t1", "one", new HashMap<String, Object>());
        m.addOlapQueryDataTabInfo("o1", "olap", new HashMap<String, Object>());
        // The OLAP tab is appended after "t1" through the list getListTabs returns; "t1" is still
        // the last key, and the count stays one.
        m.getListTabs().add(m.getQueryDataTabs());
        assertEquals("t1", m.getLastTabKey());
        assertEquals(1, m.getTabCount());
    }
}
