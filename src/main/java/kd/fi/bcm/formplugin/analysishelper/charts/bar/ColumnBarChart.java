/*
 * Draws a vertical column chart: it sets isBar to false so the categories run along the X axis,
 * adds top and right margins, and draws red warning lines from alterNum across the value axis.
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

public class ColumnBarChart extends AbstractBarChart {
    public ColumnBarChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
        // The flag is set in the constructor, so it is already in place when setChartData calls
        // createXYAxis, which reads it.
        super.isBar = false;
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        // The top margin is 8% when labels show and 10% otherwise, and it is set again for each
        // series.
        if (isDisplayDetail) {
            chart.setMargin(Position.top, "8%");
        }else {
            chart.setMargin(Position.top, "10%");
        }
        chart.setMargin(Position.right,"10%");
    }


    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        // Each non-empty value becomes a line at that height on the Y axis, e.g. "500" gives yAxis
        // 500; empty strings are skipped.
        if(!CollectionUtils.isEmpty(super.alterNum)) {
            HashMap<String, Object> markLine;
            markLine= Maps.newHashMapWithExpectedSize(4);

            HashMap<String,Object> lineStyle= Maps.newHashMapWithExpectedSize(1);
            lineStyle.put("color","red");

            List<HashMap> hashMaps = new ArrayList<>(alterNum.size());
            for (String num:super.alterNum) {
                HashMap<String, Object> data = Maps.newHashMapWithExpectedSize(2);
                data.put("name","AlterNum1");
                if(StringUtils.isNotEmpty(num)){
                    data.put("yAxis",new BigDecimal(num));
                    hashMaps.add(data);
                }
            }
            markLine.put("data",hashMaps);
            markLine.put("animation",true);
            markLine.put("animationDuration",2000);
            markLine.put("lineStyle",lineStyle);
            // alterNum is cleared after the first series uses it, so later series get no warning
            // lines.
            series.setPropValue("markLine",markLine);

            //清除缓存数据
            alterNum.clear();
        }
    }
}
