/*
 * A maximized view renders one chart from parameters passed by the opener. afterCreateNewData
 * reads the chart data JSON, chart type, percentage flag, alert lines, highlighted members and
 * unit text. It builds an AnalysisChart for the "customchartap" control through
 * AnalysisChartsFactory and configures it before setting the data. For saved-scheme display the
 * series data first goes through ChartDataServiceHelper.buildLimitedSeriesData; other cases use
 * the parsed data as is.
 */
package kd.fi.bcm.formplugin.analysishelper;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.chart.Chart;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.chartconfig.AnalysisChartsFactory;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;
import kd.fi.bcm.formplugin.analysishelper.utils.ChartDataServiceHelper;

public class AnalysisHelperMaxViewPlugin extends AbstractBaseFormPlugin{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 在基础数据加载完成后执行，绑定chart数据
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取图表参数
        boolean schemeType = (boolean) this.getFormCustomParam("schemeType");
        String chartDataStr = (String) this.getFormCustomParam("chartData");
        String chartTypeStr = (String) this.getFormCustomParam("chartType");
        boolean isPercentage = (boolean) this.getFormCustomParam("isPercentage");
        String DataAlterValue = (String) this.getFormCustomParam("DataAlterValue");
        String blingMembers = (String) this.getFormCustomParam("blingMembers");
        String unit = (String) this.getFormCustomParam("unit");
        try {
            // The JSON is read as a map whose values are ordered label-to-number maps.
            Map<String, LinkedHashMap<String, Number>> data = SerializationUtils.fromJsonString(chartDataStr, Map.class);
            ChartType chartType = ChartType.getChartType(chartTypeStr);
            AnalysisChart chart = AnalysisChartsFactory.getChartInstace(getControl(), chartType,true);
            //设置是否按百分比展示
            chart.setPercentage(isPercentage);
            //设置标题描述
            chart.setSubText(unit);
            //设置告警线
            if(StringUtils.isNotEmpty(DataAlterValue)){
                List<String> alter = SerializationUtils.fromJsonString(DataAlterValue, List.class);
                chart.setAlterNum(alter);
            }
            //如果是保存方案展示，需要二次处理series
            if(schemeType){
                // In the saved-scheme case blingMembers must hold a JSON list, since it is parsed
                // without an emptiness check.
                chart.setBlingMembers(SerializationUtils.fromJsonString(blingMembers, List.class));
                chart.setChartData(ChartDataServiceHelper.buildLimitedSeriesData(data));
            }
            //其他场景不需要处理
            else{
                chart.setChartData(data);
            }
        } catch (Exception ex) {
            // Any parse or chart error is only logged, so the view opens without chart data
            // instead of failing.
            log.error(ex);
        }
    }

    /**
     * 获取chart控件
     * @return chart控件
     */
    private Chart getControl(){
        return (Chart) this.getControl("customchartap");
    }

}
