/*
 * Turns a ChartType into a concrete AnalysisChart bound to the given form Chart control.
 * getChartInstace switches on the type's string code and hands off to one small static creator per
 * chart class. Each creator only calls that class's constructor, and the constructor is what sets
 * the control's base display flags. Every call therefore yields a fresh wrapper around the same
 * control.
 */
package kd.fi.bcm.formplugin.analysishelper.chartconfig;

import kd.bos.form.chart.Chart;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;
import kd.fi.bcm.formplugin.analysishelper.charts.bar.BarChart;
import kd.fi.bcm.formplugin.analysishelper.charts.bar.ColumnBarChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.LineChart;
import kd.fi.bcm.formplugin.analysishelper.charts.line.StackedAreaChart;
import kd.fi.bcm.formplugin.analysishelper.charts.pie.CircularPieChart;
import kd.fi.bcm.formplugin.analysishelper.charts.pie.PieChart;

/**
 * 不同图表的构建工厂
 */
public class AnalysisChartsFactory {

    /**
     * create chart instace by chart Type
     */
    public static AnalysisChart getChartInstace(Chart chart, ChartType chartType, boolean isDisplayDetail) {
        // A null chartType throws here, because the switch works on the string code and not on the
        // enum constant.
        String type = chartType.getType();
        AnalysisChart analysisChart = null;
        switch (type) {
            case "1":
                analysisChart = getPieChartInstance(chart, isDisplayDetail);
                break;
            case "2":
                analysisChart = getCircularPieChartInstance(chart, isDisplayDetail);
                break;
            case "3":
                analysisChart = getBarChartInstance(chart, isDisplayDetail);
                break;
            case "4":
                analysisChart = getColumnBarChartInstance(chart, isDisplayDetail);
                break;
            case "5":
                analysisChart = getLineChartInstance(chart, isDisplayDetail);
                break;
            case "6":
                analysisChart = getStackedAreaChartInstance(chart, isDisplayDetail);
                break;
            // Codes without a case, such as "7" for STACKED_BAR, fall back to a pie chart instead
            // of failing.
            default:
                analysisChart = getPieChartInstance(chart, isDisplayDetail);
                break;
        }
        return analysisChart;
    }


    /**
     * Each creator returns the concrete subtype, so callers can use bar-specific members such as
     * setXYAxis without a cast.
     */
    public static PieChart getPieChartInstance(Chart chart, boolean isDisplayDetail) {
        return new PieChart(chart, isDisplayDetail);
    }

    public static CircularPieChart getCircularPieChartInstance(Chart chart, boolean isDisplayDetail) {
        return new CircularPieChart(chart, isDisplayDetail);
    }

    public static BarChart getBarChartInstance(Chart chart, boolean isDisplayDetail) {
        return new BarChart(chart, isDisplayDetail);
    }

    public static LineChart getLineChartInstance(Chart chart, boolean isDisplayDetail) {
        return new LineChart(chart, isDisplayDetail);
    }

    public static ColumnBarChart getColumnBarChartInstance(Chart chart, boolean isDisplayDetail) {
        return new ColumnBarChart(chart, isDisplayDetail);
    }

    public static StackedAreaChart getStackedAreaChartInstance(Chart chart, boolean isDisplayDetail) {
        return new StackedAreaChart(chart, isDisplayDetail);
    }


}
