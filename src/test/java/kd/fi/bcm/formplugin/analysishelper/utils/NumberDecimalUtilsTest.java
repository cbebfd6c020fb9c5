/*
 * NumberDecimalUtils.valDecimalFormatter divides every value in the map by ten to the power given
 * as a string. getDisplayUnit builds the "单位：" label for that exponent. An empty or "0" exponent
 * leaves the data as it is, and null or "0" gives no label.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.common.Pair;

public class NumberDecimalUtilsTest {

    /**
     * A mutable map under the key "revenue", so the formatter's results are read back from the
     * map.
     */
    private static Map<String, List<Pair<String, BigDecimal>>> data(List<Pair<String, BigDecimal>> series) {
        Map<String, List<Pair<String, BigDecimal>>> map = new HashMap<>();
        map.put("revenue", series);
        return map;
    }

    /**
     * Covers a plain positive value, a zero with scale 2 and a large negative value.
     */
    private static List<Pair<String, BigDecimal>> series() {
        List<Pair<String, BigDecimal>> list = new ArrayList<>();
        list.add(Pair.onePair("2023", new BigDecimal("12345")));
        list.add(Pair.onePair("2024", new BigDecimal("0.00")));
        list.add(Pair.onePair("2025", new BigDecimal("-5000000")));
        return list;
    }

    // ---- valDecimalFormatter: scaling by a power of ten

    @Test
    public void valuesAreDividedByTenToTheUnit() {
        Map<String, List<Pair<String, BigDecimal>>> map = data(series());
        NumberDecimalUtils.valDecimalFormatter(map, "3");
        List<Pair<String, BigDecimal>> out = map.get("revenue");
        assertEquals("2023", out.get(0).p1);
        // 12345 / 10^3 = 12.345; compareTo ignores scale, which the division may change.
        assertEquals(0, new BigDecimal("12.345").compareTo(out.get(0).p2));
        // The zero comes back as the BigDecimal.ZERO constant itself, not as 0.00 divided.
        assertSame(BigDecimal.ZERO, out.get(1).p2);
        // -5000000 / 10^3 = -5000.
        assertEquals(0, new BigDecimal("-5000").compareTo(out.get(2).p2));
    }

    @Test
    public void emptyOrZeroUnitLeavesDataUntouched() {
        List<Pair<String, BigDecimal>> s = series();
        Map<String, List<Pair<String, BigDecimal>>> map = data(s);
        NumberDecimalUtils.valDecimalFormatter(map, "");
        NumberDecimalUtils.valDecimalFormatter(map, "0");
        // Both calls leave the very same list in the map, with its values unscaled.
        assertSame(s, map.get("revenue"));
        assertEquals(new BigDecimal("12345"), s.get(0).p2);
    }

    // ---- getDisplayUnit: label by exponent

    @Test
    public void namedExponentsGiveTheirUnitName() {
        // The labels name thousand, ten thousand and hundred million for exponents 3, 4 and 8.
        assertEquals("单位：千", NumberDecimalUtils.getDisplayUnit("3"));
        assertEquals("单位：万", NumberDecimalUtils.getDisplayUnit("4"));
        assertEquals("单位：亿", NumberDecimalUtils.getDisplayUnit("8"));
    }

    @Test
    public void unnamedExponentGivesEmptyUnitName() {
        // Exponent 5 has no unit name, so only the prefix is returned.
        assertEquals("单位：", NumberDecimalUtils.getDisplayUnit("5"));
    }

    @Test
    public void noUnitGivesNoLabel() {
        // null and "0" give an empty string, without even the prefix.
        assertEquals("", NumberDecimalUtils.getDisplayUnit(null));
        assertEquals("", NumberDecimalUtils.getDisplayUnit("0"));
    }
}
