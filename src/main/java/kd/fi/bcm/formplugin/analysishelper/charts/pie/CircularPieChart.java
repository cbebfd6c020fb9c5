/*
 * Draws the pivoted pie data as nested rings. The layout table is chosen by the number of pies and
 * each pie's index: series 0 is the outermost ring, later series are smaller inner rings. Only the
 * outer ring shows slice labels. Inner rings hide their labels and show a bold centred label when
 * a slice is hovered. Tooltips show the series name, slice name and value with a '%' suffix.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.pie;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Series;

/**
 * 环饼图
 */
public class CircularPieChart extends AbstractPieChart {

    /**
     * Inner and outer radius for each ring, grouped by total ring count. Entry n-1 is used when
     * there are n rings, and inside it the entry at the series index. Only one, two and three
     * rings have entries.
     */
    private static List<List<String[]>> CIRCULAR_PIE_DRAWING = new ArrayList<>(3);
    static {
        List<String[]> firstCirPie = new ArrayList<>(1);
        List<String[]> secondCirPie = new ArrayList<>(2);
        List<String[]> threeCirPie = new ArrayList<>(3);
        //inner outer   radius
        firstCirPie.add(new String[]{"30%", "65%"});
        secondCirPie.add(new String[]{"60%", "75%"});
        secondCirPie.add(new String[]{"25%", "40%"});
        threeCirPie.add(new String[]{"65%", "75%"});
        threeCirPie.add(new String[]{"45%", "55%"});
        threeCirPie.add(new String[]{"25%", "35%"});
        CIRCULAR_PIE_DRAWING.add(firstCirPie);
        CIRCULAR_PIE_DRAWING.add(secondCirPie);
        CIRCULAR_PIE_DRAWING.add(threeCirPie);
    }

    public CircularPieChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setChartDrawingStyle(Series series, int index) {
        super.setChartDrawingStyle(series, index);
        // With two rings, series 0 gets radii 60%–75% and series 1 gets 25%–40%.
        List<String[]> curStyleType = CIRCULAR_PIE_DRAWING.get(CurSeriesSize - 1);
        String[] style = curStyleType.get(index);
        PieSeries pieSeries = (PieSeries) series;
        pieSeries.setRadius(style[0], style[1]);
        setCirPieLabelStyle(pieSeries, index);
    }

    @Override
    public void setItemNormalStyle(final Series cirseries) {
        chart.setShowLegend(true);
        Map<String, Object> itemNormalStyle = cirseries.getItemNormalStyle();
        itemNormalStyle.put("borderRadius", 10);
        itemNormalStyle.put("borderColor", "#fff");
        itemNormalStyle.put("borderWidth", "0");
    }

    @Override
    public void setItemCustomStyle(final Series cirseries) {
        // In the tooltip, {a} is the series name, {b} the slice name and {c} the value; the value
        // is followed by '%'.
        chart.addTooltip("show", true);
        chart.addTooltip("trigger", "item");
        chart.addTooltip("formatter", "{a}</br>{b}: {c}%");
        chart.setShowTooltip(true);
        if (!isDisplayDetail) {
            // The summary view moves the rings down 30 pixels, below the scrolling legend.
            cirseries.setPropValue("top", 30);
        }
    }

    /**
     * Slice labels show the slice name, cut to four characters plus "..." (six in the detail
     * view), so "Revenue" becomes "Reve...".
     */
    private void setCirPieLabelStyle(final PieSeries series, final int index) {
        //标签仅展示截断后的name值，只有第一个系列显示
        String circlePieLabel = "function(params) { var text = String(params.name);  return text.length > 4 ? (text.slice(0, 4) + '...') : text; }";
        if (isDisplayDetail) {
            circlePieLabel = "function(params) { var text = String(params.name);  return text.length > 6 ? (text.slice(0, 6) + '...') : text; }";
        }

        HashMap<String, Object> LabelParam = new HashMap<>();
        // Only the outer ring shows labels, which keeps the rings' labels from piling on top of
        // each other.
        LabelParam.put("show", index == 0);
        LabelParam.put("formatter", circlePieLabel);
        series.setPropValue("label", LabelParam);
        List<Object> circleFunctions = new ArrayList<>();
        circleFunctions.add("label");
        circleFunctions.add("formatter");
        series.addFuncPath(circleFunctions);
        //从第二个系列起，使用内层环的样式
        if (index != 0) {
            setInnerCirclePieStyle(series);
        }
    }

    /**
     * For inner rings the label is hidden until a slice is hovered; then it appears bold in the
     * ring's centre, at 15px, or 20px in the detail view. Overlap avoidance is turned off so the
     * centred label stays in place.
     */
    private void setInnerCirclePieStyle(final PieSeries cirSeries) {
        Map<String,Object> propLabel =  Maps.newHashMapWithExpectedSize(1);
        Map<String,Object> propLabelContents =  Maps.newHashMapWithExpectedSize(3);
        propLabelContents.put("show",true);
        propLabelContents.put("fontSize",15);
        //开启明细数据时放大高亮标签字号
        if (isDisplayDetail) {
            propLabelContents.put("fontSize", 20);
        }
        propLabelContents.put("fontWeight","bold");
        propLabel.put("label",propLabelContents);
        cirSeries.setPropValue("emphasis",propLabel);
        //标签默认隐藏，位置居中
        Map<String,Object> propLabelPositon =  Maps.newHashMapWithExpectedSize(2);
        propLabelPositon.put("show",false);
        propLabelPositon.put("position","center");
        cirSeries.setPropValue("label",propLabelPositon);
        cirSeries.setPropValue("avoidLabelOverlap",false);
    }
}
