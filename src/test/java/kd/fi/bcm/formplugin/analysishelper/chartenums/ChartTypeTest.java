/*
 * ChartType.getChartType turns the code of each of six types back into that type, and gives PIE
 * for null, for an empty string or for a code it does not list.
 */
package kd.fi.bcm.formplugin.analysishelper.chartenums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChartTypeTest {

    // ---- getChartType: codes 1 to 6, everything else a pie

    @Test
    public void codesMapToTheirTypes() {
        for (ChartType t : new ChartType[]{ChartType.PIE, ChartType.CIRCULAR_PIE, ChartType.BAR,
                ChartType.COLUMN_BAR, ChartType.LINE, ChartType.STACKED_AREA}) {
            assertEquals(t, ChartType.getChartType(t.getType()));
        }
    }

    @Test
    public void emptyOrUnlistedCodesGivePie() {
        assertEquals(ChartType.PIE, ChartType.getChartType(null));
        assertEquals(ChartType.PIE, ChartType.getChartType(""));
        // STACKED_BAR is a constant with its own code, yet that code maps to PIE, so getChartType
        // does not invert getType for every constant.
        assertEquals(ChartType.PIE, ChartType.getChartType(ChartType.STACKED_BAR.getType()));
    }
}
