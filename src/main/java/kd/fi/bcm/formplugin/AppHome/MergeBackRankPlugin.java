/*
 * Shows the top entities by number of merge send-backs as a bar chart on a home-page card. Each
 * refresh first checks the selected dimensions and the consolidation scheme. validateCslScheme
 * stores an entity root id in the page cache under "entity", and getFixedItem later reads that id
 * to build the query filter. The query result is turned into category and value lists, padded to
 * TopNum bars and drawn with truncated axis labels. Failed validation or an empty result clears
 * the chart.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * description:打回次数
 *
 * @Name: MergeBackRankPlugin
 */
public class MergeBackRankPlugin extends TaskChartCardPlugin {

    protected static final String HISTOGRAMCHARTAP = "histogramchartap";
    public static final List<String> ALL_DIM_INFO = Arrays.asList("model", "scenario", "year", "period");
    /**
     * Number of bars the chart always shows; it is also passed to the query as the row limit.
     */
    private static int TopNum = 10;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    @Override
    protected boolean hasEntity(){
        // Always false, since ALL_DIM_INFO holds no "entity" key.
        return ALL_DIM_INFO.contains("entity");
    }

    @Override
    public void refreshData() {
        // Short-circuit order matters: validateCslScheme, which writes the "entity" page-cache
        // value, runs only when validateDim passes.
        if (validateDim(ALL_DIM_INFO) && validateCslScheme()) {
            refreshInfo(null);
        } else {
            cleanChart();
        }
    }

    @Override
    public void refreshInfo(String statusCategory) {
        // The cast assumes the helper returns a LinkedHashMap; its insertion order becomes the
        // left-to-right order of the bars.
        LinkedHashMap<String, Integer> dataMap = (LinkedHashMap<String, Integer>) TaskCardHelper.queryMergeBackData(getFixedItem(), TopNum);
        refreshChart(null, null, dataMap);
    }

    @Override
    public void cleanChart() {
        HistogramChart chart = getControl(HISTOGRAMCHARTAP);
        chart.clearData();
        chart.refresh();
    }

    @Override
    public void refreshChart(Object statusEnum, String serieName, LinkedHashMap<String, Integer> dataMap) {
        HistogramChart chart = this.getControl(HISTOGRAMCHARTAP);
        // Null or empty data clears the chart instead of drawing empty axes.
        if (null == dataMap || dataMap.size() == 0) {
            cleanChart();
            return;
        }
        //映射数据
        chart.clearData();
        List<String> categorys = new ArrayList<>(dataMap.size());
        List<Integer> data = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Integer> e : dataMap.entrySet()) {
            categorys.add(e.getKey());
            data.add(e.getValue());
        }
        //补齐TopNum条
        for (int i = 0; i < TopNum - dataMap.size(); i++) {
            categorys.add("");
            data.add(null);
        }
        chart.setShowTooltip(true);
        chart.addTooltip("axisPointer", new HashMap<String, Object>(1){{put("type", "shadow");}});
        chart.addTooltip("trigger", "axis");
        chart.setMargin(Position.bottom, "20");
        chart.setMargin(Position.left, "20");
        chart.setMargin(Position.right, "20");
        chart.setMargin(Position.top, "40");

        // Label length cut-off used by the formatter below, e.g. a 14-character name shows as its
        // first 10 characters plus "...".
        int showTextNum = 10;
        Axis xAxis = chart.createXAxis("", categorys);
        xAxis.setPropValue("axisTick", new HashMap<String, Object>(1){
            {
                put("alignWithLabel", true);
            }
        });
        xAxis.setPropValue("axisLabel", new HashMap<String, Object>(4){
            {
                put("interval", 0);
                put("hideOverlap", false);
                String formatterValue = String.format(
                        "function(value) { return value.length > %s ? (value.slice(0, %s) + '...') : value;}",
                        showTextNum, showTextNum);
                put("formatter", formatterValue);
            }
        });
        // Registers the path xAxis[0].axisLabel.formatter in the chart's function paths, since the
        // formatter value is JavaScript function source held as a string.
        chart.addFuncPath(Lists.newArrayList("xAxis", 0, "axisLabel", "formatter"));
        chart.createYAxis(ResManager.loadKDString("（次)","MergeBackRankPlugin_1","fi-bcm-formplugin",new Object[0]));
        // The incoming serieName argument is ignored and replaced by the localized series title.
        serieName = ResManager.loadKDString("打回次数","MergeBackRankPlugin_2","fi-bcm-formplugin",new Object[0]);
        BarSeries barSeries= chart.createSeries(serieName);
        barSeries.setData(data.toArray(new Integer[0]));
        chart.refresh();
    }

    @Override
    protected FixedItem getFixedItem(){
        String entityRootId = getPageCache().get("entity");
        // An empty cached id falls back to 0L for the lookup.
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(this.getModelId(), StringUtils.isNotEmpty(entityRootId) ? Long.parseLong(entityRootId) : 0L);
        SimpleItem entityItem;
        // A null or not-found node yields an item with id 0 and an empty number, so the query
        // still gets a non-null entity item.
        if(null != entityNode && IDNumberTreeNode.NotFoundTreeNode != entityNode)
            entityItem = SimpleItem.newOne(entityNode.getId(), entityNode.getNumber());
        else
            entityItem = SimpleItem.newOne(0L,"");
        return getFixedItem(entityItem);
    }

    /**
     * Resolves the entity root matching the selected entity's consolidation scheme and caches its
     * id under "entity". It returns true only when a valid id was found.
     */
    private boolean validateCslScheme(){
        DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(UserSelectUtil.buildOtherSelectFileds(Collections.emptyList()), ModelUtil.queryApp(getView()));
        // The saved user selection counts only when its model equals this card's current model;
        // otherwise "0" is cached and validation fails.
        if(userSelect != null && String.valueOf(getModelId()).equals(userSelect.getString("model"))){
            Long entityRootId = null;
            Long entityId = userSelect.getLong("entity");
            if(LongUtil.isvalidLong(entityId)) {
                String cslschemeProp = (String) MemberReader.findEntityMemberById(this.getModelId(), entityId).getProperty("cslscheme");
                // An entity without a cslscheme property uses the default scheme number.
                String cslschemeNumber = StringUtils.isNotEmpty(cslschemeProp) ? cslschemeProp : CslSchemeEnum.Default.getNumber();

                // Takes the first direct child of the model's "Entity" member whose cslscheme
                // property equals that number. No match gives null.
                IDNumberTreeNode entityRoot = MemberReader.findEntityMemberByNum(this.getCtrl("model").getString("number"), "Entity")
                        .getChildren().stream().filter(e -> Objects.equals(cslschemeNumber, e.getProperty("cslscheme"))).findFirst().orElseGet(() -> null);
                entityRootId = null != entityRoot && IDNumberTreeNode.NotFoundTreeNode != entityRoot ? entityRoot.getId() : null;
            }
            // "0" is written when no root was found, so getFixedItem looks up id 0 rather than a
            // stale id.
            getPageCache().put("entity", null != entityRootId ? String.valueOf(entityRootId) : "0");
            return LongUtil.isvalidLong(entityRootId);
        }
        getPageCache().put("entity", "0");
        return false;
    }

}
