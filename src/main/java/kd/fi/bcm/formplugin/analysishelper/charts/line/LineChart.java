/*
 * Plain line chart that adds a top margin and optional red horizontal mark lines at the alterNum
 * values to the line styling it inherits.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;

import org.apache.commons.collections.CollectionUtils;

/**
 * 点状线图
 */
public class LineChart extends AbstractLineChart {

    public LineChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        // Runs for each series, after setXYAxisStyle, so it replaces the top margin set there; the
        // summary view gets 10% instead of 5%.
        if (isDisplayDetail) {
            chart.setMargin(Position.top, "8%");
        } else {
            chart.setMargin(Position.top, "10%");
        }
        // Each non-empty alterNum string becomes a red mark line at that y value, parsed with
        // BigDecimal, so a non-numeric string throws NumberFormatException. Empty strings are
        // skipped. The list is cleared afterwards, so only the first series styled in a
        // setChartData pass carries the lines.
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
