/*
 * Draws the pivoted pie data as separate full pies placed side by side. A fixed table, chosen by
 * the number of pies, gives each pie's radius and centre. Legend and item tooltips are turned on
 * for each series. Slice labels show names cut to a few characters, and are hidden when there are
 * three pies.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.pie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Series;

/**
 * 饼图
 */
public class PieChart extends AbstractPieChart{

    /**
     * Radius and centre x and y for each pie, grouped by total pie count. One pie sits in the
     * middle, two sit left and right, and three form a triangle with one pie top-centre. Only
     * counts of one to three have entries.
     */
    private static List<List<String[]>> PIE_DRAWING = new ArrayList<>(3);

    static {
        List<String[]> firstPie = new ArrayList<>(1);
        List<String[]> secondPie = new ArrayList<>(2);
        List<String[]> threePie = new ArrayList<>(3);
        //radius  x  y
        firstPie.add(new String[]{"65%", "50%", "50%"});
        secondPie.add(new String[]{"50%", "25%", "50%"});
        secondPie.add(new String[]{"50%", "75%", "50%"});
        threePie.add(new String[]{"45%", "30%", "75%"});
        threePie.add(new String[]{"45%", "50%", "35%"});
        threePie.add(new String[]{"45%", "70%", "75%"});
        PIE_DRAWING.add(firstPie);
        PIE_DRAWING.add(secondPie);
        PIE_DRAWING.add(threePie);
    }

    public PieChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setChartDrawingStyle(Series series, int index){
        super.setChartDrawingStyle(series, index);
        // With two pies, index 0 is centred at 25%/50% and index 1 at 75%/50%, each with radius
        // 50%.
        List<String[]> curStyleType = PIE_DRAWING.get(CurSeriesSize - 1);
        String[] style = curStyleType.get(index);
        PieSeries pieSeries = (PieSeries) series;
        pieSeries.setRadius(style[0]);
        pieSeries.setCenter(style[1], style[2]);
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        chart.setShowLegend(true);
        chart.addTooltip("show", true);
        chart.addTooltip("trigger", "item");
        chart.addTooltip("formatter", "{a}</br>{b}: {c}%");
        chart.setShowTooltip(true);
        if (!isDisplayDetail) {
            // The summary view moves the pies down 20 pixels, below the scrolling legend.
            series.setPropValue("top", 20);
        }
    }

    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        // Names longer than four characters are cut to four plus "..." (six in the detail view).
        String fun = "function(params) { var text = String(params.name);  return text.length > 4 ? (text.slice(0, 4) + '...') : text; }";
        if (isDisplayDetail) {
            fun = "function(params) { var text = String(params.name);  return text.length > 6 ? (text.slice(0, 6) + '...') : text; }";
        }
        HashMap<String, Object> labelParam = new HashMap<>();
        // With three pies each radius is 45%, so labels are hidden to keep them from crowding.
        labelParam.put("show", CurSeriesSize != 3);
        labelParam.put("formatter",fun);
        series.setPropValue("label", labelParam);
        List<Object> addFunctions = new ArrayList<>();
        addFunctions.add("label");
        addFunctions.add("formatter");
        series.addFuncPath(addFunctions);
    }
}
