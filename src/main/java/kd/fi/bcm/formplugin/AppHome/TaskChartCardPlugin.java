/*
 * Provides the shared behaviour of task-management pie-chart cards. It reads the model, scenario,
 * year, period and entity selections from the form model and restores remembered user selections
 * when new data is created. On field changes it calls hook methods that subclasses override:
 * refreshData, refreshInfo, getTitleDefalut, getStatusColor, getItemMaxNum and hasEntity.
 * refreshChart draws a ring of status counts and fills numbered label rows with each status's
 * name, percentage and count, while cleanChart empties the chart and hides the count panel.
 * validateDim checks that the required dimensions are filled, and getFixedItem packs the current
 * selections into a FixedItem.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务管理饼图卡片基类
 **/
public class TaskChartCardPlugin extends AbstractBaseListPlugin {

    protected static final String TITLE = "taskstatusname";
    protected static final String PIECHARTAP = "piechartap";
    protected static final String STATUSCATEGORY = "statuscategory";
    protected static final String COUNTINFOPANELAP = "countinfopanelap";
    protected static final String KEY_MCSTATUS_COUNT = "KEY_MCSTATUS_COUNT";
    /**
     * validateDim sets this on its first qualifying failure, before it checks whether the context
     * card exists. After that, every later failed check on this plugin instance skips the
     * notification.
     */
    protected boolean isShowTip = false;
    /**
     * Form ids looked up in the parent page cache to decide which open card is the one allowed to
     * show the missing-dimension tip.
     */
    protected static final List<String> CardFormIdsNoEntity = Arrays.asList("bcm_card_taskprogress",
            "bcm_card_taskprogresslist", "bcm_card_mergebackrank", "bcm_card_mergestatuscount", "bcm_card_mergemonitor");

    @Override
    public String getBizAppId() {
        String appId = getView().getFormShowParameter().getAppId();
        // Falls back to "cm" when the show parameter's app id is null or empty.
        return StringUtils.isNotEmpty(appId) ? appId : "cm";
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshDimByUserSelect();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case STATUSCATEGORY:
                // The status category combo delivers a String, taken from the first entry of the
                // change set.
                refreshInfo((String) e.getChangeSet()[0].getNewValue());
                break;
            case "refreshtime":
                // There is no break here, so after restoring remembered selections "refreshtime"
                // falls through and reloads data the same way the dimension fields do.
                refreshDimByUserSelect();
            case "scenario":
            case "year":
            case "period":
            case "entity":
                refreshData();
                break;

            default:
                break;
        }
    }

    /** 根据平台记住的用户选择情况刷新维度信息 **/
    protected void refreshDimByUserSelect() {
        // 刷新本层级信息
        refreshBillByUserSelect(MergeMonitorPlugin._DIM_KEYS, true);
        // Non-leaf selections are restored only when the subclass reports an entity field and a
        // model is already chosen.
        if (hasEntity() && null != getValue("model")) {
            // 刷新非本级信息
            refreshBillByUserSelect(MergeMonitorPlugin._NO_LEAF_KEYS, false);
        }
    }

    /** 获取指定维度对象 **/
    protected DynamicObject getCtrl(String ctl) {
        return (DynamicObject) this.getModel().getValue(ctl);
    }

    /** 获取指定维度ID **/
    protected Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        // Returns null rather than 0 for an empty field, so callers must test for null.
        return obj != null ? obj.getLong("id") : null;
    }

    /** 获取指定维度的显示值 **/
    protected String getAllDimInfo(List<String> dimKeys) {
        List<String> names = new ArrayList<>(dimKeys.size());
        for (String dimKey : dimKeys) {
            DynamicObject dyn = getCtrl(dimKey);
            // Empty dimensions are skipped, so they add no blank name to the joined text; if all
            // are empty the result is "".
            if (null != dyn) names.add(dyn.getString("name"));
        }
        return String.join(" ", names);
    }

    protected String setTitle(String statusCategory) {
        String title;
        if (StringUtils.isEmpty(statusCategory)) {
            title = getTitleDefalut();
        } else {
            ComboEdit comboEdit = ((ComboEdit) this.getControl(STATUSCATEGORY));
            List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
            // Yields null when no combo item's value equals statusCategory.
            ValueMapItem item = comboItems.stream().filter(e -> Objects.equals(statusCategory, e.getValue())).findFirst().orElseGet(() -> null);
            // The title is the matching item's name, else the first combo item's name, else the
            // default. For example, "X" against items "A" and "B" gives the name of "A".
            title = null != item ? item.getName().toString() :
                    CollectionUtils.isNotEmpty(comboItems) ? comboItems.get(0).getName().toString() : getTitleDefalut();
        }
        ((Label) this.getControl(TITLE)).setText(title);
        return title;
    }

    protected void refreshData() {
    }

    protected void refreshInfo(String statusCategory) {
    }

    protected String getTitleDefalut() {
        return "";
    }

    protected String getStatusColor(Object statusEnum, String statusName) {
        return null;
    }

    /**
     * Number of countitem rows that refreshChart shows or hides; rows past this index are left
     * untouched.
     */
    protected int getItemMaxNum() {
        return 6;
    }

    protected boolean hasEntity() {
        return true;
    }

    /** 校验参数 **/
    protected boolean validateDim(List<String> dimKeys) {
        // Stays true only when every key has a value; the loop stops at the first missing key.
        boolean flag = true;
        Long modelId = this.getModelId();
        for (String dimKey : dimKeys) {
            if (null != getCtrl(dimKey)) {
                continue;
            }
            flag = false;
            // Uses the parent view's page cache when the card is embedded, else this view's own.
            IFormView parentView = null != this.getView().getParentView() ? this.getView().getParentView() : this.getView();
            List<Pair<String, String>> list = TaskCardHelper.getCardPageId(parentView.getPageCache(), CardFormIdsNoEntity);
            // Picks the first listed card whose page id is set and still open in the parent view.
            Pair<String, String> cardPageId = list.stream().filter(e -> StringUtils.isNotEmpty(e.p2) && null != parentView.getView(e.p2)).findFirst().orElseGet(() -> null);
            // Only the card whose page id equals that first open card shows the tip, so several
            // open cards produce one notification.
            if (!isShowTip && null != cardPageId && Objects.equals(cardPageId.p2, this.getView().getPageId())) {
                isShowTip = true;
                // No tip when a context card is already present on the view.
                if (!TaskCardHelper.existCard(this.getView(), "bcm_card_taskcontextf7")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为空，请先添加任务上下文卡片。", "TaskProgressPlugin_2", "fi-bcm-formplugin", new Object[0]),TaskCardHelper.getDimTitle(modelId, dimKey)));
                }
            }
            break;
        }
        return flag;
    }

    /** 刷新图表 **/
    protected void refreshChart(Object statusEnum, String serieName, LinkedHashMap<String, Integer> dataMap) {
        PieChart pieChart = this.getControl(PIECHARTAP);
        // A null or empty map clears the chart and hides the count panel instead of drawing an
        // empty ring.
        if (null == dataMap || dataMap.size() == 0) {
            cleanChart();
            return;
        }
        pieChart.clearData();
        // The sum of all counts, shown as the chart's subtitle and used as the percentage base.
        int total = dataMap.values().stream().mapToInt(count -> count).sum();
        // 设置标题
        pieChart.setShowTitle(true);
        pieChart.setTitleAlign(XAlign.center, YAlign.center);
        pieChart.setTitlePropValue("text", ResManager.loadKDString("总计", "TaskChartCardPlugin_1", "fi-bcm-formplugin"));
        pieChart.setTitlePropValue("subtext", total);
        // 显示文字提示
        pieChart.setShowTooltip(true);
        // 图例说明
        pieChart.setShowLegend(false);
        // The legend is switched off above, so these layout values take effect only if it is
        // turned on; the colour blocks and count rows below carry the key instead.
        pieChart.setLegendVertical(true);
        pieChart.setLegendAlign(XAlign.left, YAlign.center);
        pieChart.setLegendPropValue("left", 300);
        pieChart.setLegendPropValue("itemGap", 25);
        pieChart.setLegendPropValue("itemHeight", 8);
        pieChart.setLegendPropValue("itemWidth", 8);
        PieSeries pieSeries = pieChart.createPieSeries(serieName);
        // An inner radius of 50% and an outer radius of 70% draw a ring, with the centred title
        // inside the hole.
        pieSeries.setRadius("50%", "70%");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        ItemValue[] itemValues = new ItemValue[dataMap.size()];
        // i indexes both the ItemValue array and the item_color, item_name, item_rate and item_num
        // controls of row i.
        int i = 0;
        // 饼图数据项
        for (Map.Entry<String, Integer> e : dataMap.entrySet()) {
            String color = getStatusColor(statusEnum, e.getKey());
            itemValues[i] = new ItemValue(e.getKey(), e.getValue(), color);
            // 动态设置图例颜色块的背景色
            LabelAp itemColor = new LabelAp();
            String itemColorKey = "item_color" + i;
            itemColor.setKey(itemColorKey);
            itemColor.setBackColor(color);
            // Rebuilds control item_color{i} from new metadata so its background matches the slice
            // colour from getStatusColor.
            this.getView().updateControlMetadata(itemColorKey, itemColor.createControl());

            // Rounds each share HALF_UP to a whole percent. With counts 1 and 2 (total 3), 100/3 =
            // 33.33 gives 33 and 200/3 = 66.67 gives 67. When all counts are zero the total is 0
            // and the rate is 0.
            BigDecimal rate = 0 != total ? new BigDecimal(e.getValue()).multiply(new BigDecimal(100)).divide(new BigDecimal(total), 0, RoundingMode.HALF_UP) : BigDecimal.ZERO;
            ((Label) this.getControl("item_name" + i)).setText(e.getKey());
            ((Label) this.getControl("item_rate" + i)).setText("| &nbsp;" + rate + "%");
            ((Label) this.getControl("item_num" + i)).setText("| &nbsp;" + e.getValue());
            i++;
        }
        pieSeries.setData(itemValues);
        pieChart.refresh();
        getView().setVisible(true, COUNTINFOPANELAP);
        // Shows rows 0 to i-1 and hides the rest. For example, three entries with a maximum of 6
        // leave countitem0 to countitem2 visible and countitem3 to countitem5 hidden.
        for (int j = 0; j < getItemMaxNum(); j++) {
            getView().setVisible(j < i, "countitem" + j);
        }
    }

    protected String getStatusCategory() {
        return (String) getModel().getValue(STATUSCATEGORY);
    }

    protected void cleanChart() {
        PieChart pieChart = this.getControl(PIECHARTAP);
        pieChart.clearData();
        pieChart.refresh();
        getView().setVisible(false, COUNTINFOPANELAP);
    }

    protected FixedItem getFixedItem() {
        DynamicObject entityDy = getCtrl("entity");
        // A missing entity becomes a null SimpleItem rather than an error.
        SimpleItem entityItem = null != entityDy ? SimpleItem.newOne(entityDy.getLong("id"), entityDy.getString("number")) : null;
        return getFixedItem(entityItem);
    }

    protected FixedItem getFixedItem(SimpleItem entityItem) {
        DynamicObject modelDy = getCtrl("model");
        DynamicObject scenarioDy = getCtrl("scenario");
        DynamicObject yearDy = getCtrl("year");
        DynamicObject periodDy = getCtrl("period");
        SimpleItem modelItem = null != modelDy ? SimpleItem.newOne(modelDy.getLong("id"), modelDy.getString("number")) : null;
        SimpleItem scenarioItem = null != scenarioDy ? SimpleItem.newOne(scenarioDy.getLong("id"), scenarioDy.getString("number")) : null;
        SimpleItem yearItem = null != yearDy ? SimpleItem.newOne(yearDy.getLong("id"), yearDy.getString("number")) : null;
        SimpleItem periodDyItem = null != periodDy ? SimpleItem.newOne(periodDy.getLong("id"), periodDy.getString("number")) : null;
        // Any dimension left empty is passed to FixedItem as null.
        return FixedItem.newOne(modelItem, scenarioItem, yearItem, periodDyItem, entityItem);
    }

}
