/*
 * Draws the inherited line series as a stacked area chart. Every series joins one stack and gets a
 * filled area. In the detail view the tooltip follows the axis with a cross pointer, and labels
 * sit above the points. Red mark lines from alterNum are added the same way as in LineChart.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;

import org.apache.commons.collections.CollectionUtils;

/**
 * 面积图
 */
public class StackedAreaChart extends AbstractLineChart {

    public StackedAreaChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setXYAxisStyle() {
        super.setXYAxisStyle();
        xAxis.setPropValue("boundaryGap", true);//x轴两端留白
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        Map<String, Object> lable = Maps.newHashMapWithExpectedSize(2);
        lable.put("show", true);
        lable.put("position", "top");
        // Every series uses the same stack name, so each is drawn on the running total of the ones
        // before it. Values 3 and 4 at one category plot at 3 and 7.
        series.setPropValue("stack", "Total");
        if (isDisplayDetail) {
            series.setPropValue("label", lable);
        }
    }

    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        Map<Object, Object> axisPointer = Maps.newHashMapWithExpectedSize(2);
        Map<Object, Object> color = Maps.newHashMapWithExpectedSize(1);
        color.put("backgroundColor", "#6a7985");
        axisPointer.put("type", "cross");
        axisPointer.put("label", color);
        Map<Object, Object> arae = Maps.newHashMapWithExpectedSize(1);
        // An empty areaStyle object makes ECharts fill the area under the line with its default
        // style.
        series.setPropValue("areaStyle", arae);
        Map<Object, Object> emphasis = Maps.newHashMapWithExpectedSize(1);
        emphasis.put("focus", "series");
        // Tooltip trigger and axis pointer are chart-wide, so they are set again for each series;
        // emphasis focus fades the other series on hover.
        if (isDisplayDetail) {
            chart.addTooltip("axisPointer", axisPointer);
            chart.addTooltip("trigger", "axis");
            series.setPropValue("emphasis", emphasis);
        } else {
            chart.setMargin(Position.top, "10%");
        }

        // Non-empty alterNum strings become red y-value mark lines on the first series styled, and
        // the list is then cleared; each value must parse as a BigDecimal.
        if (!CollectionUtils.isEmpty(alterNum)) {
            HashMap<String, Object> markLine = Maps.newHashMapWithExpectedSize(4);
            HashMap<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(1);
            lineStyle.put("color", "red");
            List<HashMap> hashMaps = new ArrayList<>(alterNum.size());
            for (String num : alterNum) {
                HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(2);
                data.put("name", "AlterNum1");
                if (StringUtils.isNotEmpty(num)) {
                    data.put("yAxis", new BigDecimal(num));
                    hashMaps.add(data);
                }
            }
            markLine.put("data", hashMaps);
            markLine.put("animation", true);
            markLine.put("animationDuration", 2000);
            markLine.put("lineStyle", lineStyle);
            series.setPropValue("markLine", markLine);
            alterNum.clear();
        }
    }
}
