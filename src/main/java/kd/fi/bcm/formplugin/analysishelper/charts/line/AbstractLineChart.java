/*
 * Draws one line per entry of the chart data, with each entry's inner keys as x-axis categories
 * and its numbers as points. setChartData creates both axes, styles them through setXYAxisStyle,
 * then builds each series: style hooks run first, then the points are added, then points whose
 * category is in blingMembers get a highlighted style. Subclasses change the look by overriding
 * the style hooks. setXYAxis must be called first, because the axes are created with the names it
 * stores. In percentage mode the axis labels, point labels and tooltips all get a '%' suffix.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.line;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;

import org.apache.commons.collections.CollectionUtils;

/**
 * 抽象点状线图
 */
public abstract class AbstractLineChart extends AnalysisChart {

    /**
     * Axis names stored by setXYAxis; setChartData reads them when it creates the axes, so they
     * must be set before it.
     */
    public String xAxisName;
    public String yAxisName;
    /**
     * Recreated on every setChartData call, and null until the first one; setXYAxisStyle and
     * subclass hooks write properties onto them.
     */
    public Axis xAxis;
    public Axis axisData;

    public AbstractLineChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setChartData(Map<String, LinkedHashMap<String, Number>> chartData) {
        super.setChartData(chartData);
        clearChartCache();
        // The axes are created before setXYAxisStyle runs, because that method writes label and
        // formatter properties onto xAxis and axisData.
        xAxis = chart.createXAxis(xAxisName, AxisType.category);
        xAxis.setName(xAxisName);
        axisData = chart.createYAxis(yAxisName, AxisType.value);
        setXYAxisStyle();
        String[] xS = new String[0];
        boolean flag = true;
        for (Map.Entry<String, LinkedHashMap<String, Number>> entry : chartData.entrySet()) {
            String key = entry.getKey();
            LineSeries lineSeries = chart.createLineSeries(key);
            // The style hooks run before any point is added; in LineChart and StackedAreaChart the
            // custom hook clears alterNum, so only the first series gets the mark lines.
            setItemNormalStyle(lineSeries);
            setItemCustomStyle(lineSeries);
            LinkedHashMap<String, Number> value = entry.getValue();
            // The category array is resized whenever a series has a different number of points
            // than the current array.
            if (flag || xS.length != value.size()) {
                xS = new String[value.size()];
                flag = false;
            }
            // Categories are written in the map's insertion order into the shared xS array, so the
            // axis shows the categories of the last series. For example, series A over Q1, Q2, Q3
            // and then B over Q1, Q2 leaves xS as Q1, Q2.
            int i = 0;
            for (Map.Entry<String, Number> seriers : value.entrySet()) {
                String x = seriers.getKey();
                Number value1 = seriers.getValue();
                lineSeries.addData(value1);
                xS[i] = x;
                i++;
            }
            buildCustomLineAxisData(lineSeries, xS);
        }
        xAxis.setCategorys(xS);
        chart.refresh();
    }

    /**
     * Rewrites the series' points in place as a rotation: each pass takes the head point, wraps it
     * as a map with "value", adds a shadowed itemStyle when its category is in blingMembers,
     * appends it and removes the head. After size passes every point is wrapped and the order is
     * unchanged. Example: points 10 and 20 with categories a and b and blingMembers {b} give
     * {value:10} and {value:20, itemStyle}. xS must hold at least as many entries as the series
     * has points.
     */
    public void buildCustomLineAxisData(Series lineSeries, String[] xS) {
        if (CollectionUtils.isEmpty(blingMembers)) {
            return;
        }
        List<Object> data = lineSeries.getData();
        int size = data.size();
        for (int i = 0; i < size; i++) {
            Object value = data.get(0);
            Map<String, Object> newDataModel = new HashMap<>(2);
            newDataModel.put("value", value);
            Map<String, Object> itemStyle = new HashMap<>(2);
            Map<String, Object> normal = new HashMap<>(2);
            normal.put("borderWidth", 5);
            normal.put("shadowBlur", 8);
            normal.put("shadowColor", "rgba(0,0,0,0.8)");
            itemStyle.put("normal", normal);
            if (blingMembers.contains(xS[i])) {
                newDataModel.put("itemStyle", itemStyle);
            }
            data.add(newDataModel);
            data.remove(0);
        }
    }

    public void setXYAxis(String xAxisName, String yAxisName) {
        this.xAxisName = xAxisName;
        this.yAxisName = yAxisName;
    }

    @Override
    public void setXYAxisStyle() {
        super.setXYAxisStyle();
        // The detail view reserves 8% at the top; the summary view uses 5% at the top plus an
        // inside-right margin.
        if (isDisplayDetail) {
            chart.setMargin(Position.top, "8%");
        } else {
            chart.setMargin(Position.insideRight, "5%");
            chart.setMargin(Position.top, "5%");
        }
        chart.setMargin(Position.right, "10%");
        //百分比 -左侧y轴值需要加% 标识
        if (isPercentage) {
            Map<Object, Object> prop = Maps.newHashMapWithExpectedSize(1);
            prop.put("formatter", "{value}%");
            axisData.setPropValue("axisLabel", prop);
        }
        // Legend names longer than five characters are cut to five and given "...", so "Operating"
        // shows as "Opera...".
        String fun = "function(name) { return name.length > 5 ? (name.slice(0, 5) + '...') : name; }";
        List<Object> addFunctions = new ArrayList<>();
        addFunctions.add("legend");
        addFunctions.add("formatter");
        chart.setLegendPropValue("formatter", fun);
        //当时非明细图时,设置图例最不长度，防止标签展示不完
        if (!isDisplayDetail) {
            chart.setLegendPropValue("type", "scroll");
            chart.setLegendPropValue("width", "85%");
        }
        // The path names the legend property that holds JavaScript function text, not a plain
        // string.
        chart.addFuncPath(addFunctions);
        //X轴名称超出长度变为...
        String funAxisLabel = "function(value) { return value.length > 5 ? (value.slice(0, 5) + '...') : value;}";
        if (isDisplayDetail) {
            // The detail view has more room, so x-axis labels are cut at seven characters instead
            // of five.
            funAxisLabel = "function(value) { return value.length > 7 ? (value.slice(0, 7) + '...') : value;}";
        }
        HashMap<String, Object> prop = Maps.newHashMapWithExpectedSize(1);
        prop.put("formatter", funAxisLabel);
        xAxis.setPropValue("axisLabel", prop);
        List<Object> xAxisFunctions = new ArrayList<>();
        xAxisFunctions.add("xAxis");
        // Index 0 selects the first x axis, the one created in setChartData.
        xAxisFunctions.add(0);
        xAxisFunctions.add("axisLabel");
        xAxisFunctions.add("formatter");
        chart.addFuncPath(xAxisFunctions);
        //百分比 : 鼠标悬浮柱体时，浮框带%
        if (isPercentage) {
            // Axis-triggered tooltip: the header is the category name, and each series adds a line
            // with its marker, its name and its value with comma grouping and a trailing '%'.
            String toolTipsFun = " function(params) { var tooltipHtml = '';\n" +
                    "      for (var i = 0; i < params.length; i++) {\n" +
                    "        tooltipHtml += params[i].marker + params[i].seriesName + ': ' + '<b>' + echarts.format.addCommas(params[i].value) + '%' + '<b/>' + '<br/>';\n" +
                    "      }\n" +
                    "      return params[0].name + '<br/>' + tooltipHtml;\n" +
                    "    }";
            List<Object> toolTipsFunArrays = new ArrayList<>();
            chart.addTooltip("formatter", toolTipsFun);
            toolTipsFunArrays.add("tooltip");
            toolTipsFunArrays.add("formatter");
            chart.addFuncPath(toolTipsFunArrays);
        }
        //最右侧副标题展示
        if (!isPercentage) {
            // The subtitle sits at the top right, and only when values are not percentages.
            Map<String, String> sbText = new HashMap<>();
            sbText.put("subtext", subText);
            sbText.put("top", "-10px");
            sbText.put("right", "10px");
            chart.addProperty("title", sbText);
        }
    }

    @Override
    public void setItemNormalStyle(Series series) {
        super.setItemNormalStyle(series);
        Map<Object, Object> prop = Maps.newHashMapWithExpectedSize(1);
        prop.put("show", false);
        if (isDisplayDetail) {
            prop.put("show", true);
            if (isPercentage) {
                prop.put("formatter", "{@" + series.getName() + "}%");
            }
        }
        series.setPropValue("label", prop);
    }

    @Override
    public void setItemCustomStyle(Series series) {
        super.setItemCustomStyle(series);
        if (isPercentage) {
            Map<Object, Object> prop = Maps.newHashMapWithExpectedSize(1);
            // This is applied only when isPercentage is set, so tooltip values end in '%'.
            prop.put("valueFormatter", "function (value) { return value + '%';}");
            series.setPropValue("tooltip", prop);
        }
    }

    @Override
    public void setOption() {
        super.setOption();
    }
}
