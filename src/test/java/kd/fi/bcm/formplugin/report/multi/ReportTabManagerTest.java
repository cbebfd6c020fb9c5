/*
 * Tests ReportTabManager, an ordered collection of ReportTabInfo keyed by tab key.
 * addReportTabInfo refuses a key that is already present. addReportTabInfo4List also refuses a key
 * whose first two "|" parts match an existing tab. The manager tracks one selected tab and which
 * tab to show after another is closed.
 */
package kd.fi.bcm.formplugin.report.multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportTabManagerTest {

    private static ReportTabInfo tab(String key, Object templateId) {
        // The key doubles as the tab name, and the third constructor argument is fixed at 1.
        return new ReportTabInfo(key, key, 1L, templateId);
    }

    // ---- adding: duplicates by key, and by the first two key parts for list tabs

    @Test
    public void sameKeyIsAddedOnce() {
        ReportTabManager m = new ReportTabManager();
        assertTrue(m.addReportTabInfo(tab("t1", 10L)));
        // The second tab is refused on its key alone, even though it has another template id.
        assertFalse(m.addReportTabInfo(tab("t1", 11L)));
        assertEquals(1, m.getTabCount());
    }

    @Test
    public void listTabsWithSameFirstTwoPartsAreDuplicates() {
        ReportTabManager m = new ReportTabManager();
        assertTrue(m.addReportTabInfo4List(tab("tpl|org1|1", 10L)));
        // tpl|org1|2 shares tpl and org1 with the first tab, so it is refused; tpl|org2|1 differs
        // in org2 and is accepted.
        assertFalse(m.addReportTabInfo4List(tab("tpl|org1|2", 10L)));
        assertTrue(m.addReportTabInfo4List(tab("tpl|org2|1", 10L)));
        assertEquals(2, m.getTabCount());
    }

    @Test
    public void listTabWithOnePartFallsBackToKeyEquality() {
        ReportTabManager m = new ReportTabManager();
        assertTrue(m.addReportTabInfo4List(tab("single", 10L)));
        // A key without "|" has no second part, so only an equal key counts as a duplicate.
        assertFalse(m.addReportTabInfo4List(tab("single", 11L)));
    }

    // ---- releasing and the tab shown next

    @Test
    public void releasedTabIsGoneAndTheNewestOtherTabIsNext() {
        ReportTabManager m = new ReportTabManager();
        m.addReportTabInfo(tab("a", 1L));
        m.addReportTabInfo(tab("b", 2L));
        m.addReportTabInfo(tab("c", 3L));
        // getLastTabKey returns the newest tab other than the given one: b when closing c, and c
        // when closing a.
        assertEquals("b", m.getLastTabKey("c"));
        assertEquals("c", m.getLastTabKey("a"));
        m.releaseByKey("b");
        // Releasing a key that is not present changes nothing.
        m.releaseByKey("unknown");
        assertNull(m.searchTab("b"));
        assertEquals(2, m.getTabCount());
        m.releaseAll();
        assertNull(m.getLastTabKey("a"));
    }

    // ---- selection and template lookup

    @Test
    public void onlyTheChosenTabIsSelected() {
        ReportTabManager m = new ReportTabManager();
        m.addReportTabInfo(tab("a", 1L));
        m.addReportTabInfo(tab("b", 2L));
        m.setSelectReportTabInfo("a");
        m.setSelectReportTabInfo("b");
        assertEquals("b", m.getCurrSelectReportTabInfo().getTabKey());
        // Selecting b clears the selected flag on a.
        assertFalse(m.searchTab("a").isSelected());
    }

    @Test
    public void templateLookupFallsBackToTheFirstTab() {
        ReportTabManager m = new ReportTabManager();
        assertNull(m.searchTabByTemplateId(1L));
        ReportTabInfo first = tab("a", 1L);
        m.addReportTabInfo(first);
        m.addReportTabInfo(tab("b", 2L));
        assertEquals("b", m.searchTabByTemplateId(2L).getTabKey());
        // An unmatched or null template id falls back to the first tab added; with no tabs at all,
        // the lookup gives null.
        assertSame(first, m.searchTabByTemplateId(99L));
        assertSame(first, m.searchTabByTemplateId(null));
    }
}
