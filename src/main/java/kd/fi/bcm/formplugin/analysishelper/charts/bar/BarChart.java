/*
 * Draws a horizontal bar chart: it keeps the base orientation, adds right and top margins, and
 * draws red warning lines from alterNum at the given positions on the value axis.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.bar;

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

public class BarChart extends AbstractBarChart {

    public BarChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        // The margins are set on the shared control for each series, so repeated calls rewrite the
        // same values; the top margin is smaller when labels are shown.
        chart.setMargin(Position.right, "10%");
        if(isDisplayDetail){
            chart.setMargin(Position.top, "8%");
        }else {
            chart.setMargin(Position.top, "10%");
        }
    }

    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        // The lines go on the X axis because bars put the values there; empty strings are skipped,
        // and a non-numeric value makes the BigDecimal constructor throw.
        if (!CollectionUtils.isEmpty(super.alterNum)) {
            HashMap<String, Object> markLine;
            markLine = Maps.newHashMapWithExpectedSize(4);

            HashMap<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(1);
            lineStyle.put("color", "red");


            List<HashMap> hashMaps = new ArrayList<>(alterNum.size());
            for (String num : super.alterNum) {
                HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(2);
                data.put("name", "AlterNum1");
                if (StringUtils.isNotEmpty(num)) {
                    data.put("xAxis", new BigDecimal(num));
                    hashMaps.add(data);
                }
            }
            markLine.put("data", hashMaps);
            markLine.put("animation", true);
            markLine.put("animationDuration", 2000);
            markLine.put("lineStyle", lineStyle);
            // The list is cleared right after this, so only the first series built in setChartData
            // carries the lines.
            series.setPropValue("markLine", markLine);

            //清除缓存数据
            alterNum.clear();
        }
    }
}
