/*
 * Asks AnalysisChartsFactory for a chart of each ChartType on a fresh platform Chart and compares
 * the exact class it returns. Six types each get their own chart class. STACKED_BAR gets the same
 * PieChart that types the factory does not list get.
 */
package kd.fi.bcm.formplugin.analysishelper.chartconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.chart.Chart;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.bar.BarChart;
import kd.fi.bcm.formplugin.analysishelper.charts.bar.ColumnBarChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.LineChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.StackedAreaChart;
import kd.fi.bcm.formplugin.analysishelper.charts.pie.CircularPieChart;
import kd.fi.bcm.formplugin.analysishelper.charts.pie.PieChart;

public class AnalysisChartsFactoryTest {

    /**
     * Comparing getClass rather than using instanceof means a subclass of the expected chart fails
     * the check; the third argument is false in every case.
     */
    private static Class<?> built(ChartType type) {
        return AnalysisChartsFactory.getChartInstace(new Chart(), type, false).getClass();
    }

    // ---- each chart type gets its own chart, unlisted types a pie

    @Test
    public void eachTypeGetsItsChart() {
        assertEquals(PieChart.class, built(ChartType.PIE));
        assertEquals(CircularPieChart.class, built(ChartType.CIRCULAR_PIE));
        assertEquals(BarChart.class, built(ChartType.BAR));
        assertEquals(ColumnBarChart.class, built(ChartType.COLUMN_BAR));
        assertEquals(LineChart.class, built(ChartType.LINE));
        assertEquals(StackedAreaChart.class, built(ChartType.STACKED_AREA));
    }

    @Test
    public void stackedBarFallsBackToPie() {
        assertEquals(PieChart.class, built(ChartType.STACKED_BAR));
    }
}
