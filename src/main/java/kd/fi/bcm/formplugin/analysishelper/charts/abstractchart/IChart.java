/*
 * Declares the steps an analysis chart wrapper offers: binding a control, loading series data,
 * styling the axes, series and legend, and clearing or redrawing the control. AnalysisChart gives
 * empty defaults for most of them.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.abstractchart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;

public interface IChart {

    /**
     * Rebinds the wrapper to a control and sets whether values are shown on the data points.
     */
    void initChart(Chart chart, boolean isDisplayDetail);

    /**
     * 图表的数据处理（将分析数据放入图表）
     * @param chartData: Map { key：系列名称 ，value：{key:分析维度成员名称，value：将对应的数据}
     */
    void setChartData(Map<String, LinkedHashMap<String, Number>> chartData);


    /**
     * X/Y轴的样式设置（对应面积类图表）.或者特有的一些图形属性设置
     */
    void setXYAxisStyle();

    /**
     * 图表系列的通用样式，比如是否展示label名称等。（每个系列都需要一块添加的属性）
     */
    void setItemNormalStyle(Series series);

    /**
     * 图表系列的自定义样式（每个系列对应的不同的属性值区分）
     */
    void setItemCustomStyle(Series series);

    /**
     * 图例的样式设置
     */
    void setLegendStyle();

    /**
     * 刷新图形
     */
    void refresh();

    /**
     * 清除option缓存
     */
    void clearChartCache();

    /**
     * 清空图形的数据
     */
    void clearData();

    /**
     * 一些特有的设置
     */
    void setOption();
}
