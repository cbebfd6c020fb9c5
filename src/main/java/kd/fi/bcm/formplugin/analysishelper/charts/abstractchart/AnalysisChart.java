/*
 * Holds the state and defaults shared by every analysis chart wrapper: the form Chart control, the
 * detail and percentage flags, the subtitle, the warning-line values and the highlighted members.
 * Subclasses override setChartData and the no-op styling hooks. Callers set the flags and lists
 * before passing data, because the hooks read them while the series are built.
 */
package kd.fi.bcm.formplugin.analysishelper.charts.abstractchart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Series;

/**
 * 图表适配器<BR/>
 * <p>
 * (1)图表类型<BR/>
 * 饼图/环形图/条形图/柱状图/折线图/堆积面积图<BR/>
 * <BR/>
 * (2)图表本身样式<BR/>
 * 图表展示样式<BR/>
 * 是否百分比显示，影响到坐标轴标签以及tooltip的设置<BR/>
 * 系列（可有多个系列）<BR/>
 * <BR/>
 * (3)图例<BR/>
 * 系列对应的名称展示.<BR/>
 * <BR/>
 * (4)图表布局<BR/>
 */
public abstract class AnalysisChart  implements IChart {

    /**
     * 当前图表
     */
    protected Chart chart = null;

    /**
     * 是否展示数据的具体数值
     */
    protected boolean isDisplayDetail = false;

    /**
     * 是否百分比显示
     */
    protected boolean isPercentage = false;

    /**
     * 副标题文本
     */
    protected String subText = "";

    /**
     * 需要添加预警线的选项
     */
    public List<String> alterNum = new ArrayList<>();

    /**
     * 需要突出显示的分类轴成员
     */
    public List<String> blingMembers = new ArrayList<>();

    /**
     * Fixes the control's base options once: option merging off, tooltip and legend on, title off.
     */
    public AnalysisChart(Chart chart, boolean isDisplayDetail) {
        this.chart = chart;
        this.chart.setMerge(false);
        this.chart.setShowTooltip(true);
        this.chart.setShowTitle(false);
        this.chart.setShowLegend(true);
        this.isDisplayDetail = isDisplayDetail;
    }

    /**
     * Repeats the constructor's setup for a new control but ends with the title shown, so the
     * earlier setShowTitle(false) does not take effect.
     */
    public void initChart(Chart chart, boolean isDisplayDetail) {
        this.chart = chart;
        this.chart.setMerge(false);
        this.chart.setShowTooltip(true);
        this.chart.setShowTitle(false);
        this.chart.setShowLegend(true);
        this.isDisplayDetail = isDisplayDetail;
        this.chart.setShowTitle(true);
    }

    public void setPercentage(boolean percentage) {
        isPercentage = percentage;
    }

    /**
     * Appends instead of replacing, so values from an earlier call stay until a subclass clears
     * the list.
     */
    public void setAlterNum(List<String> alterNum) {
        this.alterNum.addAll(alterNum);
    }

    public void setSubText(String subText) {this.subText = subText;}

    /**
     * Also appends, so members highlighted by an earlier call stay highlighted.
     */
    public void setBlingMembers(List<String> blingMembers) {
        this.blingMembers.addAll(blingMembers);
    }
    public void setChartData(Map<String, LinkedHashMap<String, Number>> chartData) {}

    public void setXYAxisStyle() {}

    public void setItemNormalStyle(Series series) {}

    public void setItemCustomStyle(Series series) {}

    public void setLegendStyle() {}

    public void setOption() {}

    /**
     * Clears the data first and then refreshes, so the control redraws empty before new series are
     * added.
     */
    @Override
    public void clearChartCache() {
        clearData();
        refresh();
    }
    @Override
    public void clearData() {
        chart.clearData();
    }
    @Override
    public void refresh() {
        chart.refresh();
    }


}
