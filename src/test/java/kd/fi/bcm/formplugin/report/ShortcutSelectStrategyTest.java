/*
 * Describes which shortcut items getSelectItem offers for four boolean flags, returned as a
 * PairList of label and combine key in the form "prefix#member". A set second flag overrides the
 * third, the third gives the CWP case, and otherwise the plain list is returned, with extra
 * entries depending on the flags. containsSelectItem and getReportSelectItems are checked against
 * the same lists.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;

public class ShortcutSelectStrategyTest {

    /**
     * Keeps only p2, the combine key, of each pair; p1 holds the label.
     */
    private static List<String> combines(PairList<String, String> items) {
        List<String> out = new ArrayList<>();
        for (Pair<String, String> p : items) {
            out.add(p.p2);
        }
        return out;
    }

    // ---- getSelectItem: CSTE before CWP before the plain choice

    @Test
    public void consolidationInputWinsOverEverything() {
        assertEquals(Arrays.asList("CSTE#EntityInput"), combines(ShortcutSelectStrategy.getSelectItem(false, true, true, true)));
        // With the first and second flags both set, the list is empty rather than holding the CSTE
        // item.
        assertTrue(ShortcutSelectStrategy.getSelectItem(true, true, false, false).isEmpty());
    }

    @Test
    public void formatAdjustmentDependsOnLeafOnly() {
        assertEquals(Arrays.asList("IRpt#CWP"), combines(ShortcutSelectStrategy.getSelectItem(false, false, true, true)));
        assertEquals(Arrays.asList("IRpt#CWP"), combines(ShortcutSelectStrategy.getSelectItem(true, false, true, true)));
        // In the CWP case only the fourth flag picks the prefix: true gives IRpt and false gives
        // CS, whatever the first flag is.
        assertEquals(Arrays.asList("CS#CWP"), combines(ShortcutSelectStrategy.getSelectItem(true, false, true, false)));
    }

    @Test
    public void plainChoiceAddsTranslationItemsForConvertedCurrency() {
        assertEquals(Arrays.asList("EIRpt#EntityInput", "ERAdj#ADJE", "ERpt#ATTotal"),
                combines(ShortcutSelectStrategy.getSelectItem(false, false, false, true)));
        // Going from (false, false, false, true) to (true, false, false, false) adds EIRpt#RptDS
        // and EIRpt#TraDif between EIRpt#EntityInput and ERAdj#ADJE.
        assertEquals(Arrays.asList("EIRpt#EntityInput", "EIRpt#RptDS", "EIRpt#TraDif", "ERAdj#ADJE", "ERpt#ATTotal"),
                combines(ShortcutSelectStrategy.getSelectItem(true, false, false, false)));
        // getPair(1).p1 is the label of the second entry, compared as stored.
        assertEquals("默认币调整", ShortcutSelectStrategy.getSelectItem(false, false, false, false).getPair(1).p1);
    }

    // ---- containsSelectItem: exact combine keys only

    @Test
    public void combineKeyMustMatchExactly() {
        assertTrue(ShortcutSelectStrategy.containsSelectItem(true, false, false, true, "EIRpt#TraDif"));
        // The key must appear in the list for the same flags: TraDif appears only with the first
        // flag set, and null matches nothing.
        assertFalse(ShortcutSelectStrategy.containsSelectItem(false, false, false, true, "EIRpt#TraDif"));
        assertFalse(ShortcutSelectStrategy.containsSelectItem(false, false, false, true, null));
    }

    // ---- getReportSelectItems: ordinary items, then combined ones

    @Test
    public void reportItemsListOrdinaryThenCombined() {
        PairList<String, String> items = ShortcutSelectStrategy.getReportSelectItems(false);
        // Positions 0 to 2 hold the ordinary items, the last of them ERpt#ATTotal, and the
        // combined items start at position 3 with EIRpt#EntityInput.
        assertEquals(6, items.size());
        assertEquals("ERpt#ATTotal", items.getPair(2).p2);
        assertEquals("EIRpt#EntityInput", items.getPair(3).p2);
        assertEquals(3, combines(ShortcutSelectStrategy.getSelectItem(false, false, false, true)).size());
    }
}
