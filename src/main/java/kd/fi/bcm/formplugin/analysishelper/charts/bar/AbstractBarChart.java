/*
 * Builds bar-style charts from a map of series names to ordered category values, with categories
 * on one axis and values on the other. setChartData drives the flow: it clears the control,
 * creates and styles both axes, and then handles each series. For each one it creates a bar
 * series, runs the two item-style hooks, adds the values and wraps the highlighted points. It
 * finishes by setting the category labels and refreshing. isBar picks the orientation.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.bar;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractBarChart extends AnalysisChart {

    /**
     * xAxisName names the category axis and yAxisName names the value axis, whichever screen side
     * isBar puts them on.
     */
    public String xAxisName;

    public String yAxisName;

    /**
     * axis is the category axis and axisData is the value axis; both stay null until createXYAxis
     * runs.
     */
    public Axis axis;

    public Axis axisData;

    /**
     * True puts the categories on the Y axis, so bars run horizontally; false puts them on the X
     * axis as vertical columns.
     */
    public boolean isBar = true;

    public AbstractBarChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setChartData(Map<String, LinkedHashMap<String, Number>> chartData) {
        // The axes must exist before setXYAxisStyle runs, because it writes label formatters onto
        // axis and axisData.
        clearChartCache();
        createXYAxis();
        setXYAxisStyle();
        String[] xS = new String[]{};
        boolean flag = true;
        for (Map.Entry<String, LinkedHashMap<String, Number>> entry : chartData.entrySet()) {
            String key = entry.getKey();
            BarSeries barSeries = chart.createBarSeries(key);
            setItemNormalStyle(barSeries);
            setItemCustomStyle(barSeries);
            LinkedHashMap<String, Number> value = entry.getValue();

            // Labels are written by position, so each slot ends up with the key of the last series
            // that wrote it; e.g. series A {Q1,Q2} then B {Q1,Q2,Q3} gives a new three-slot array
            // filled from B.
            if (flag || value.size() > xS.length) {
                // The array is sized from the first series and grows when a later series has
                // more entries.
                xS = new String[value.size()];
                flag = false;
            }

            int i = 0;
            for (Map.Entry<String, Number> seriers : value.entrySet()) {
                String x = seriers.getKey();
                Number value1 = seriers.getValue();
                barSeries.addData(value1);
                xS[i] = x;
                i++;
            }
            buildCustomBarAxisData(barSeries,xS);
        }

        axis.setCategorys(xS);
        chart.refresh();
    }

    public void buildCustomBarAxisData(Series barSeries, String[] xS) {

        // With no highlighted members, the data list stays as plain numbers.
        if (CollectionUtils.isEmpty(blingMembers)) return;

        List<Object> data = barSeries.getData();
        int size = data.size();

        // 依次取出队首数据，包装成带样式的数据模型后追加到队尾
        for (int i = 0; i < size; i++) {

            // Each pass wraps the head item and appends it, so after size passes every item is
            // wrapped in its original order; e.g. [10, 20] becomes [20, {10}] and then [{10},
            // {20}], and xS[i] matches the i-th original item.
            Object value = data.get(0);

            Map<String, Object> newDataModel = new HashMap<>(2);

            newDataModel.put("value", value);

            Map<String, Object> itemStyle = new HashMap<>(2);
            Map<String, Object> normal = new HashMap<>(2);
            normal.put("borderColor", "white");
            normal.put("borderWidth", 1.2);
            normal.put("shadowColor", "rgba(0,0,0,0.8)");
            normal.put("shadowBlur", 6);
            itemStyle.put("normal", normal);

            // Every point becomes a map holding its value, but only points whose category is in
            // blingMembers get the white-border, shadowed itemStyle.
            if (blingMembers.contains(xS[i])) newDataModel.put("itemStyle", itemStyle);
            data.add(newDataModel);
            data.remove(0);
        }

    }

    public void setXYAxis(String xAxisName, String yAxisName) {
        this.xAxisName = xAxisName;
        this.yAxisName = yAxisName;
    }


    protected void createXYAxis() {
        if (isBar) {
            axis = chart.createYAxis(xAxisName, AxisType.category);
            axisData = chart.createXAxis(yAxisName, AxisType.value);
        } else {
            axis = chart.createXAxis(xAxisName, AxisType.category);
            axisData = chart.createYAxis(yAxisName, AxisType.value);
        }
    }


    @Override
    public void setXYAxisStyle() {
        super.setXYAxisStyle();
        /*图例：当维度成员名称过多时，避免遮挡住图形，我们在前端将图形名称给截取了*/
        String fun = "function(name) { return name.length > 5 ? (name.slice(0, 5) + '...') : name; }";
        List<Object> addFunctions = new ArrayList<>();
        addFunctions.add("legend");
        addFunctions.add("formatter");
        chart.setLegendPropValue("formatter", fun);

        if (!isDisplayDetail) {
            chart.setLegendPropValue("type", "scroll");
            chart.setLegendPropValue("width", "85%");
        }

        chart.addFuncPath(addFunctions);

        // Values are shown as given with a % sign added, e.g. 12.5 reads 12.5%.
        if (isPercentage) {
            HashMap<Object, Object> prop = Maps.newHashMapWithExpectedSize(1);
            prop.put("formatter", "{value}%");
            axisData.setPropValue("axisLabel", prop);
        }

        // Category labels are cut after five characters, or after seven when details are shown.
        String funAxisLabel = "function(value) { return value.length > 5 ? (value.slice(0, 5) + '...') : value;}";
        if (isDisplayDetail) {
            funAxisLabel = "function(value) { return value.length > 7 ? (value.slice(0, 7) + '...') : value;}";
        }
        HashMap<String, Object> prop = Maps.newHashMapWithExpectedSize(1);
        prop.put("formatter", funAxisLabel);
        axis.setPropValue("axisLabel", prop);

        List<Object> addFunctions1 = new ArrayList<>();
        if (isBar) {
            addFunctions1.add("yAxis");
        }else {
            addFunctions1.add("xAxis");
        }
        // Index 0 targets the first axis on the category side chosen by isBar.
        addFunctions1.add(0);
        addFunctions1.add("axisLabel");
        addFunctions1.add("formatter");
        chart.addFuncPath(addFunctions1);


        /*百分比的类型*/
        if (isPercentage) {
            // Lists each series with its comma-grouped value and a %, under the category name of
            // the first entry.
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


        // The subtitle is only added when values are not percentages; it sits at the top right.
        if(!isPercentage){
            Map<String,String> sbText = new HashMap<>();
            sbText.put("subtext",subText);
            sbText.put("top","-10px");
            sbText.put("right","10px");
            chart.addProperty("title",sbText);
        }
    }

    @Override
    public void setItemNormalStyle(Series series) {
        // Labels stay hidden unless details are shown; with percentages the formatter reads the
        // value by series name, e.g. series "Sales" gives "{@Sales}%".
        HashMap<Object, Object> prop = Maps.newHashMapWithExpectedSize(1);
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

    }

    @Override
    public void setLegendStyle() {

    }

    @Override
    public void setOption() {
        super.setOption();

    }

    @Override
    public void refresh() {
        chart.refresh();
    }
}
