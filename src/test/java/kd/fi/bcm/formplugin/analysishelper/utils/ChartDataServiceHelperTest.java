/*
 * ChartDataServiceHelper reshapes chart maps in two ways. transformAxisData swaps the outer series
 * keys with the inner data keys, and buildLimitedSeriesData keeps at most three series.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ChartDataServiceHelperTest {

    /**
     * Builds an insertion-ordered map from alternating keys and values, so expected results
     * compare in a fixed order.
     */
    private static LinkedHashMap<String, Number> row(Object... keyValue) {
        LinkedHashMap<String, Number> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValue.length; i += 2) {
            m.put((String) keyValue[i], (Number) keyValue[i + 1]);
        }
        return m;
    }

    // ---- transformAxisData: series and data rows swap places

    @Test
    public void outerAndInnerKeysAreSwapped() {
        Map<String, LinkedHashMap<String, Number>> data = new LinkedHashMap<>();
        data.put("A", row("m", 120, "n", 10));
        data.put("B", row("n", 110, "w", 50));
        // Inner keys come out in first-seen order m, n, w; "n" is found under both A (10) and B
        // (110) and collects them in outer order.
        Map<String, LinkedHashMap<String, Number>> t = ChartDataServiceHelper.transformAxisData(data);
        assertEquals(Arrays.asList("m", "n", "w"), new ArrayList<>(t.keySet()));
        assertEquals(row("A", 10, "B", 110), t.get("n"));
        // "w" occurs only under B, so its swapped row has one entry.
        assertEquals(row("B", 50), t.get("w"));
    }

    @Test
    public void emptyInputGivesEmptyResult() {
        assertTrue(ChartDataServiceHelper.transformAxisData(new LinkedHashMap<String, LinkedHashMap<String, Number>>()).isEmpty());
        // A null input also gives an empty map rather than null.
        assertTrue(ChartDataServiceHelper.transformAxisData(null).isEmpty());
    }

    // ---- buildLimitedSeriesData: at most three series, the first ones

    @Test
    public void onlyTheFirstThreeSeriesAreKept() {
        Map<String, LinkedHashMap<String, Number>> data = new LinkedHashMap<>();
        for (String k : new String[]{"m", "n", "w", "x"}) {
            data.put(k, row("A", 1));
        }
        // With four series in insertion order, "x" is the one dropped.
        assertEquals(Arrays.asList("m", "n", "w"), new ArrayList<>(ChartDataServiceHelper.buildLimitedSeriesData(data).keySet()));
    }
}
