/*
 * Feeds CalServiceHelper groups of points keyed "number/name" and checks both outputs. TABLEDATA
 * is a list of row beans whose values are text. CHARTDATA holds numeric maps for charts.
 * calComparedData compares each point with the one before it in its group, and calProportionData
 * gives each point's share of the group's sum of absolute values. The boolean picks chart keys by
 * number (false) or by name (true).
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;

public class CalServiceHelperTest {

    /**
     * Reads its arguments as alternating "number/name" and value; the value goes through toString
     * into BigDecimal, so 200 keeps scale 0, which the MONEY check relies on.
     */
    private static List<Pair<String, BigDecimal>> points(Object... numberNameValue) {
        List<Pair<String, BigDecimal>> list = new ArrayList<>();
        for (int i = 0; i < numberNameValue.length; i += 2) {
            list.add(Pair.onePair((String) numberNameValue[i], new BigDecimal(numberNameValue[i + 1].toString())));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, LinkedHashMap<String, Number>> chart(Map<String, Object> result, String kind) {
        return ((Map<String, Map<String, LinkedHashMap<String, Number>>>) result.get(CalServiceHelper.CHARTDATA)).get(kind);
    }

    // ---- calComparedData: change against the previous point

    @Test
    public void balanceAndPercentageAreAgainstThePreviousPoint() {
        HashMap<String, List<Pair<String, BigDecimal>>> data = new HashMap<>();
        data.put("REV/Revenue", points("Y23/2023", 160, "Y24/2024", 200, "Y25/2025", 150));
        Map<String, Object> result = CalServiceHelper.calComparedData(data, false);

        @SuppressWarnings("unchecked")
        List<ComparedDataTable> rows = (List<ComparedDataTable>) result.get(CalServiceHelper.TABLEDATA);
        assertEquals(3, rows.size());
        // The first point has nothing before it, so both balance and percentage show "-".
        assertEquals("-", rows.get(0).getBalanceData());
        assertEquals("-", rows.get(0).getPercentageData());
        // 200 - 160 = 40, and 40 / 160 = 25%, written with two decimals.
        assertEquals("40.00", rows.get(1).getBalanceData());
        assertEquals("25.00", rows.get(1).getPercentageData());
        // 150 - 200 = -50, and -50 / 200 = -25%, with the sign kept.
        assertEquals("-50.00", rows.get(2).getBalanceData());
        assertEquals("-25.00", rows.get(2).getPercentageData());
        // The row takes the group's number and the point's name.
        assertEquals("REV", rows.get(2).getChagedimension());
        assertEquals("2025", rows.get(2).getAnalysismemberName());

        // In the chart, proportion and balance are BigDecimals of scale 2 keyed by numbers, while
        // MONEY holds the raw value 200 unchanged.
        assertEquals(new BigDecimal("25.00"), chart(result, CalServiceHelper.VARIABLEPROPORTION).get("REV").get("Y24"));
        assertEquals(new BigDecimal("-50.00"), chart(result, CalServiceHelper.BALANCE).get("REV").get("Y25"));
        assertEquals(new BigDecimal("200"), chart(result, CalServiceHelper.MONEY).get("REV").get("Y24"));
    }

    @Test
    public void previousPointNotAboveZeroGivesNoPercentage() {
        HashMap<String, List<Pair<String, BigDecimal>>> data = new HashMap<>();
        // The previous value -10 is not above zero, so the balance is still 30 - (-10) = 40 but no
        // percentage is taken.
        data.put("REV/Revenue", points("Y23/2023", -10, "Y24/2024", 30));
        Map<String, Object> result = CalServiceHelper.calComparedData(data, true);
        @SuppressWarnings("unchecked")
        List<ComparedDataTable> rows = (List<ComparedDataTable>) result.get(CalServiceHelper.TABLEDATA);
        assertEquals("40.00", rows.get(1).getBalanceData());
        assertEquals("-", rows.get(1).getPercentageData());
        // With the flag true the chart is keyed by names, and the missing percentage becomes
        // BigDecimal.ZERO instead of being left out.
        assertEquals(BigDecimal.ZERO, chart(result, CalServiceHelper.VARIABLEPROPORTION).get("Revenue").get("2024"));
    }

    @Test
    public void groupWithoutPointsIsLeftOutOfTheChart() {
        HashMap<String, List<Pair<String, BigDecimal>>> data = new HashMap<>();
        data.put("REV/Revenue", points());
        Map<String, Object> result = CalServiceHelper.calComparedData(data, false);
        // A group with no points adds neither a chart entry nor any table row.
        assertFalse(chart(result, CalServiceHelper.MONEY).containsKey("REV"));
        assertTrue(((List<?>) result.get(CalServiceHelper.TABLEDATA)).isEmpty());
    }

    // ---- calProportionData: share of the sum of absolute values

    @Test
    public void sharesAreOfTheAbsoluteTotal() {
        // A LinkedHashMap keeps the insertion order, so rows can be checked by index.
        Map<String, List<Pair<String, BigDecimal>>> data = new LinkedHashMap<>();
        // The absolute total is 30 + 10 + 60 = 100, so the shares are 30.00, -10.00 and 60.00; a
        // negative value keeps its sign in its share.
        data.put("E1/Org one", points("A/a", 30, "B/b", -10, "C/c", 60));
        Map<String, Object> result = CalServiceHelper.calProportionData(data, false);

        @SuppressWarnings("unchecked")
        List<ProportionDataTable> rows = (List<ProportionDataTable>) result.get(CalServiceHelper.TABLEDATA);
        assertEquals("30.00", rows.get(0).getPercentage());
        assertEquals("-10.00", rows.get(1).getPercentage());
        assertEquals("60.00", rows.get(2).getPercentage());
        // otherdata carries that total, 100, as text.
        assertEquals("100", rows.get(0).getOtherdata());
        assertEquals("E1", rows.get(0).getSelectedMember());
        assertEquals("B", rows.get(1).getAnalysisNumber());

        @SuppressWarnings("unchecked")
        Map<String, LinkedHashMap<String, Number>> axis = (Map<String, LinkedHashMap<String, Number>>) result.get(CalServiceHelper.CHARTDATA);
        assertEquals(new BigDecimal("60.00"), axis.get("C").get("E1"));
    }

    @Test
    public void allZeroValuesGiveZeroShares() {
        Map<String, List<Pair<String, BigDecimal>>> data = new LinkedHashMap<>();
        // All values zero make the total zero; the shares then come out as "0" and BigDecimal.ZERO
        // instead of failing on division.
        data.put("E1/Org one", points("A/a", 0, "B/b", 0));
        Map<String, Object> result = CalServiceHelper.calProportionData(data, true);
        @SuppressWarnings("unchecked")
        List<ProportionDataTable> rows = (List<ProportionDataTable>) result.get(CalServiceHelper.TABLEDATA);
        assertEquals("0", rows.get(1).getPercentage());
        @SuppressWarnings("unchecked")
        Map<String, LinkedHashMap<String, Number>> axis = (Map<String, LinkedHashMap<String, Number>>) result.get(CalServiceHelper.CHARTDATA);
        // With the flag true, both chart keys are names: point "b" and group "Org one".
        assertEquals(BigDecimal.ZERO, axis.get("b").get("Org one"));
    }
}
