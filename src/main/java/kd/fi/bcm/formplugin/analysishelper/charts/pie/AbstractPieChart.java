/*
 * Draws pie charts from the same nested data the line charts use, after swapping its two key
 * levels so that each inner key becomes one pie. setChartData pivots the data, records the pie
 * count, styles the legend, then for each pie runs setChartDrawingStyle with its position index
 * and the two item-style hooks before setting its slices. Subclasses read CurSeriesSize and the
 * index to choose each pie's place in a fixed layout table.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.pie;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Series;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;

import org.apache.commons.collections.MapUtils;

/**
 * 抽象饼图及环饼图
 */
public abstract class AbstractPieChart extends AnalysisChart {
    /**
     * Number of pies after the pivot. It is set before any series is styled, so the subclass
     * layout tables can be indexed by it.
     */
    public int CurSeriesSize;

    public AbstractPieChart(Chart chart, boolean isDisplayDetail) {
        super(chart, isDisplayDetail);
    }

    @Override
    public void setChartData(Map<String, LinkedHashMap<String, Number>> chartData) {
        // Unlike the line charts this does not call super.setChartData; it clears the cache and
        // works from the pivoted data.
        clearChartCache();
        chartData = transformPieData(chartData);
        CurSeriesSize = chartData.size();
        setLegendStyle();
        int index = 0;
        for (Map.Entry<String, LinkedHashMap<String, Number>> outerMap : chartData.entrySet()) {
            String key = outerMap.getKey();
            PieSeries pieSeries = chart.createPieSeries(key);
            pieSeries.setName(key);
            setChartDrawingStyle(pieSeries,index);
            setItemNormalStyle(pieSeries);
            setItemCustomStyle(pieSeries);
            LinkedHashMap<String, Number> itemValues = outerMap.getValue();
            ItemValue[] itemValue = builderItemValues(itemValues);
            pieSeries.setData(itemValue);
            index++;
        }
        // Refresh is called even when the pivot yields no pies.
        refresh();
    }
    @Override
    public void setLegendStyle() {
        String fun = "function(name) { return name.length > 5 ? (name.slice(0, 5) + '...') : name; }";
        List<Object> addFunctions = new ArrayList<>();
        addFunctions.add("legend");
        addFunctions.add("formatter");
        chart.setLegendPropValue("formatter", fun);
        //当时非明细图时,设置图例最不长度，防止标签展示不完
        if (!isDisplayDetail) {
            chart.setLegendPropValue("type", "scroll");
            chart.setLegendPropValue("width", "80%");
        }
        chart.addFuncPath(addFunctions);
    }

    /**
     * Layout hook with the pie's position index (0 for the first); it does nothing here.
     */
    public void setChartDrawingStyle(Series series, int index){}
    @Override
    public void setItemNormalStyle(Series series) {}
    @Override
    public void setItemCustomStyle(Series series) {}

    @Override
    public void setOption() {
        super.setOption();
    }

    @Override
    public void refresh() {
        chart.refresh();
    }

    /**
     * Swaps the key levels and keeps first-seen order. {"S1":{"A":1,"B":2},"S2":{"A":3}} becomes
     * {"A":{"S1":1,"S2":3},"B":{"S1":2}}, which gives one pie per inner key with a slice per outer
     * key. Empty or null input returns an immutable empty map.
     */
    public Map<String, LinkedHashMap<String, Number>> transformPieData(Map<String, LinkedHashMap<String, Number>> sourceData){
        if (MapUtils.isEmpty(sourceData)) {
            return Collections.EMPTY_MAP;
        }
        //数据的转化
        Map<String, LinkedHashMap<String, Number>> transformChartData = Maps.newLinkedHashMapWithExpectedSize(12);
        for (Map.Entry<String, LinkedHashMap<String, Number>> hashMapEntry : sourceData.entrySet()) {
            String outerKey = hashMapEntry.getKey();
            LinkedHashMap<String, Number> valueMap = hashMapEntry.getValue();
            for (Map.Entry<String, Number> numberEntry : valueMap.entrySet()) {
                String innerKey = numberEntry.getKey();
                Number innerValue = numberEntry.getValue();
                if (!transformChartData.containsKey(innerKey)) {
                    transformChartData.put(innerKey, new LinkedHashMap<>(12));
                }
                transformChartData.get(innerKey).put(outerKey, innerValue);
            }
        }
        return transformChartData;
    }

    /**
     * Turns one pie's map into name/value slices, in the map's iteration order.
     */
    private  ItemValue[] builderItemValues(LinkedHashMap<String, Number> map){
        //构造 ItemValue[] 数组
        ItemValue[] itemValues = new ItemValue[map.size()];
        int i = 0;
        for (Map.Entry<String, Number> objectEntry : map.entrySet()) {
            String key = objectEntry.getKey();
            Number value = objectEntry.getValue();
            itemValues[i] = new ItemValue(key,value);
            i++;
        }
        return itemValues;
    }
}
