/*
 * Analyses the figures behind cells picked on a parent page, showing them as a chart and as one of
 * two entry tables, in either compared or proportion form. It reads show parameters (model id,
 * selected cells, changing dimensions, unit) and computes a result map. That map is stored as JSON
 * in the page cache under CALCULATEDATA, and the chart and table builders read it back from there.
 * Nearly all shared state is string entries in the page cache, including the model id, scheme
 * type, data type, chart type, alert rules and a wrong-scheme message. A scheme change or refresh
 * first copies cached refresh parameters back into the show parameters, then recomputes, activates
 * the matching tab, fills the table and redraws the chart. The default scheme is computed here
 * from the selected cells; other schemes go through AnalysisPageServiceHelper.
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.chartconfig.AnalysisChartsFactory;
import kd.fi.bcm.formplugin.analysishelper.chartenums.ChartType;
import kd.fi.bcm.formplugin.analysishelper.charts.abstractchart.AnalysisChart;
import kd.fi.bcm.formplugin.analysishelper.datatable.ComparedDataTable;
import kd.fi.bcm.formplugin.analysishelper.datatable.ProportionDataTable;
import kd.fi.bcm.formplugin.analysishelper.utils.CalServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.utils.ChartDataServiceHelper;
import kd.fi.bcm.formplugin.analysishelper.utils.DataTableUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.NumberDecimalUtils;
import kd.fi.bcm.formplugin.analysishelper.utils.SchemeServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Form plugin that is also a SubPage, so a parent page can push commands into dealMsg. It declares
 * no instance fields: each handler reads what it needs from the page cache or the form show
 * parameters.
 */
public class AnalysisHelperPlugin extends AbstractBaseFormPlugin implements SubPage {

    /**
     * Used both as the page cache key for the model id and as the model field name in the scheme
     * F7 filter.
     */
    private static String MODEL = "model";
    private static String CTL_ANALYSIS_SCHEME = "analysis_scheme";
    private static String CTL_ECHARTS_BOX = "echartsbox";
    private static String CTL_CUSTOMCHARTAP = "customchartap";
    private static final String BTN_COMPARED_GROUP = "btn_compared_group";
    private static final String BTN_SWITCHAXIS = "btn_switchaxis";
    private static final String BTN_MAXSIZE = "btn_maxsize";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String SENDBTN = "sendbtn";
    private static final String ANALYSISBTN = "analysisbtn";
    private static final String SWITCHAXIS = "SwitchAxis";
    private static final String DIMNUMBERANDNAMEMAP = "DimNumberAndNameMap";
    private static String CTL_TABAP = "tabap";
    private static String COMPARED_TAB = "compared_tab";
    private static String PROPORTION_TAB = "proportion_tab";
    //存放数据
    private static String CHARTDATA = "CHARTDATA";
    /**
     * Key inside the computed result map that holds the table rows. CHARTDATA is a key in that map
     * too, and also the page cache key for the chart data currently drawn.
     */
    private static String TABLEDATA = "TABLEDATA";
    //当前echarts数据类型
    private static String CurrChartType = "CurrChartType";
    //当前分析类型
    private static String CurrAnalysisSchemeType = "CurrAnalysisSchemeType";
    //当前分析子数据类型
    private static String CurrAnalysisDataType = "CurrAnalysisDataType";
    //预警
    private static String DataAlterValue = "DataAlterValue";
    //对比分析entry
    private static String CTL_COMPARED_DATATABLE = "compared_datatable";
    //占比分析entry
    private static String CTL_PROPORTION_DATATABLE = "proportion_datatable";
    private static String MONEY = "money";
    private static String BALANCE = "balance";
    private static String VARIABLEPROPORTION = "varaibleproportion";
    /**
     * Page cache key for the JSON of the whole computed result, holding both CHARTDATA and
     * TABLEDATA.
     */
    private static String CALCULATEDATA = "CalculateData";

    /**
     * Page cache key for a message saying why the selected scheme cannot be shown. An absent or
     * empty value means the scheme is usable, and a message blocks chart type changes, data type
     * changes and the maximised view.
     */
    private static String ISWRONGSCHEME = "iswrongscheme";

    /**
     * Limits the default scheme to at most 12 analysis members, and is used as a capacity hint for
     * several collections.
     */
    private static int MAXSERIES = 12;

    /**
     * Stored under "changeDim" when the parent sends no change dimensions. It lets checkMsgChange
     * tell an explicit null apart from an absent key, which means the show parameter should be
     * left alone.
     */
    private static final String CLEARPARAM = "clearparam";


    /**
     * Registers the five buttons handled in click, and the F7 listener that lets beforeF7Select
     * filter the scheme list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SWITCHAXIS, BTN_MAXSIZE, BTN_REFRESH, SENDBTN, ANALYSISBTN);
        BasedataEdit analysisSettig = this.getView().getControl(CTL_ANALYSIS_SCHEME);
        analysisSettig.addBeforeF7SelectListener(this);

    }

    /**
     * The three branches react to the chart type box, the scheme field and the data type button
     * group; any other property is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String operationKey = e.getProperty().getName();
        //echarts类型改变
        if (CTL_ECHARTS_BOX.equals(operationKey) && StringUtil.isEmptyString(isWrongScheme())) {
            changeEcharts(e);
        }
        //更改分析方案
        else if (CTL_ANALYSIS_SCHEME.equals(operationKey)) {
            // checkMsgChange and refreshCunit must run before changeAnalysisScheme, because the
            // recomputation reads changeDim, selectedCellsInfoMap, isMutilchangeDim and unit from
            // the show parameters, and the chart subtitle reads cunit.
            checkMsgChange();
            refreshCunit();
            changeAnalysisScheme(e);
        }
        //改变当前数据类型
        else if (BTN_COMPARED_GROUP.equals(operationKey) && checkChangedDataType(e) && StringUtil.isEmptyString(isWrongScheme())) {
            refreshCharts();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initModel must run first because beforeF7Select, getPermFIlter and the data builders all
        // read the model id from the page cache.
        super.afterCreateNewData(e);
        this.initModel();
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        AnalysisPageServiceHelper.initStaticAnalysisTemp(modelId);
        //清空数据表格
        this.clearDataTable();
        // No scheme is selected yet at this point, so the chart box is reset to the column bar
        // default with pie types hidden.
        this.refreshChartsBox();
        // Tries the default scheme straight away; on failure the action buttons are hidden and the
        // tables stay empty.
        this.initDefaultPlan();
        // 重置当前数据类型
        this.resetBtnCurrAnalysisDataType();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case SENDBTN:
                this.sendContentToGPT(null);
                break;
            case ANALYSISBTN:
                this.analysisCurrData();
                break;
            case BTN_SWITCHAXIS:
                this.switchChartAxis();
                break;
            case BTN_MAXSIZE:
                this.openMaxView();
                break;
            case BTN_REFRESH:
                checkMsgChange();
                refreshCunit();
                this.refreshPage();
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        List<Long> ids = new ArrayList<>();
        if (StringUtil.equals(CTL_ANALYSIS_SCHEME, dimKey)) {
            Long modelId = LongUtil.toLong(this.getPageCache().get(MODEL));
            ids.add(modelId);
            ids.add(0L);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter(MODEL, "in", ids);
            filter.and(new QFilter("status", "=", "1"));
            // 增加权限过滤
            this.getPermFIlter(filter);
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.getListFilterParameter().setOrderBy("createtime");
        }
    }

    /**
     * 增加权限过滤
     *
     * @param filter filter
     */
    private void getPermFIlter(QFilter filter) {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtil.isEmptyString(modelId)) {
            return;
        }
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId);
        if (adminUserBol) {
            return;
        }
        // 当前用户无权限的分析方案
        List<Long> noPermIds = new ArrayList<>(16);
        noPermIds.addAll(AnalysisPageServiceHelper.getPermCataLogIds("bcm_analysishelper",
                LongUtil.toLong(modelId), String.valueOf(getUserId()), "1"));

        // An empty id list is not added, so no "not in" condition with an empty list reaches the
        // query.
        if (noPermIds.size() != 0) {
            filter.and(new QFilter("id", "not in", noPermIds));
        }

        // 当前用户无权限的分析目录
        List<Long> noPermsCatalogIds = new ArrayList<>(16);
        noPermsCatalogIds.addAll(AnalysisPageServiceHelper.getPermCataLogIds("bcm_anaysiscatalog",
                LongUtil.toLong(modelId), String.valueOf(getUserId()), "1"));

        // 加载过滤后的分析方案及其关联的分析目录
        DynamicObject[] hasPermIds = BusinessDataServiceHelper.load("bcm_analysishelper", "id,templatecatalog", new QFilter[]{filter});
        // 构建所有分析目录的父子关系map
        Map<Long, DynamicObject> parentMap = buildCataLogParentMap(LongUtil.toLong(modelId));

        // 根据分析目录父子关系查看当前方案下的分析目录是否有权限
        List<Long> noPermCatalogSchemeIds = new ArrayList<>(16);
        for (DynamicObject hasPermDy : hasPermIds) {
            DynamicObject templatecataLog = hasPermDy.getDynamicObject("templatecatalog");
            // Schemes with no catalog are kept, since there is no catalog chain to check.
            if (Objects.isNull(templatecataLog)) {
                continue;
            }
            // Despite its name, hasPerm is true when the catalog chain contains a denied id, and
            // that is the case in which the scheme is excluded.
            boolean hasPerm = isCataLogNoPerm(templatecataLog, noPermsCatalogIds, parentMap);
            if (hasPerm) {
                noPermCatalogSchemeIds.add(hasPermDy.getLong("id"));
            }
        }
        if (!noPermCatalogSchemeIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", noPermCatalogSchemeIds));
        }
    }

    /**
     * 构建所有分析目录的父子关系map
     *
     * @param modelId modelId
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> buildCataLogParentMap(Long modelId) {
        DynamicObject[] allCatalOG = BusinessDataServiceHelper.load("bcm_anaysiscatalog", "id,parent", new QFilter[]{
                new QFilter("model", "=", modelId)
        });
        Map<Long, DynamicObject> parentMap = new HashMap<>(allCatalOG.length);
        for (DynamicObject catalog : allCatalOG) {
            if (Objects.nonNull(catalog.get("parent"))) {
                parentMap.put(catalog.getLong("id"), catalog.getDynamicObject("parent"));
            }
        }
        return parentMap;
    }

    /**
     * 判断当前分析目录有无权限
     *
     * @param cataLog          cataLog
     * @param noPermsCatalogIds noPermsCatalogIds
     * @param parentMap        parentMap
     * @return boolean 有权限为false,无权限为true
     */
    private boolean isCataLogNoPerm(DynamicObject cataLog, List<Long> noPermsCatalogIds, Map<Long, DynamicObject> parentMap) {
        if (noPermsCatalogIds.contains(cataLog.getLong("id"))) {
            return true;
        }
        // The next ancestor is found by the current catalog's id, so each step needs only the id
        // of the parent object stored in the map.
        DynamicObject parent = parentMap.get(cataLog.getLong("id"));
        if (Objects.isNull(parent)) {
            return false;
        }
        return isCataLogNoPerm(parent, noPermsCatalogIds, parentMap);
    }


    /**
     * 触发默认方案
     */
    private void initDefaultPlan() {
        // 获取默认方案
        DynamicObject defaultScheme = SchemeServiceHelper.initDefaultScheme();
        this.getView().getPageCache().put(CurrAnalysisSchemeType, defaultScheme.getString("analysistype"));
        // The type cached here is "1", so isCompared returns true and the default scheme is always
        // handled as a compared analysis.
        this.getView().getPageCache().put(CurrAnalysisSchemeType, "1");

        // initDefaultSchemeData writes CALCULATEDATA, which initRenderEcharts and
        // initComparedDataTable read next, so it must succeed before either runs.
        if (this.initDefaultSchemeData()) {
            this.setBtnVisible(true);
            this.getModel().setValue(CTL_ANALYSIS_SCHEME, defaultScheme);
            // 绑定图形加载数据
            this.initRenderEcharts();
            // 加载对比表格数据
            this.initComparedDataTable();
        } else {
            this.setBtnVisible(false);
        }
    }

    /**
     * 加载表格数据
     */
    private void initDataTable() {
        if (this.getModel().getValue(CTL_ANALYSIS_SCHEME) == null) {
            return;
        }
        //清空数据表格
        this.clearDataTable();

        // 根据方案类型加载不同的表格
        if (this.isCompared()) {
            this.initComparedDataTable();
        } else {
            this.initProportionDataTable();
        }
    }

    /**
     * 加载对比表格数据
     */
    private void initComparedDataTable() {
        // 获取表格数据
        List<ComparedDataTable> comparedDataTableSource = this.getComparedDataTable();
        int size = comparedDataTableSource.size();
        if (size <= 0) {
            return;
        }
        // 预警的数据
        Map<String, List> alertNumPair = getCurrAlertNumPair();
        Set<Integer> alterSet = new HashSet<>();
        // The builder fills the entry and collects into alterSet the row indexes that setDataAlter
        // then colours.
        DataTableUtils.buildComparedDataTable(this.getView(), comparedDataTableSource, alterSet, alertNumPair);
        // Rows are coloured only when alert rules were cached by setCurrAnalysisSchemeType; the
        // first default load in afterCreateNewData has none.
        if (getView().getPageCache().get(DataAlterValue) != null) {
            //设置预警的数据
            setDataAlter(alterSet, CTL_COMPARED_DATATABLE);
        }
    }

    /**
     * 加载占比分析表格数据
     */
    private void initProportionDataTable() {
        // 获取表格数据
        List<ProportionDataTable> proportionDataTableSource = this.getProportionDataTable();
        int size = proportionDataTableSource.size();
        if (size <= 0) {
            return;
        }
        // 预警的数据
        Map<String, List> alertNumPair = getCurrAlertNumPair();
        Set<Integer> alterSet = new HashSet<>();
        DataTableUtils.buildProportionDataTable(this.getView(), proportionDataTableSource, alterSet, alertNumPair);
        if (getView().getPageCache().get(DataAlterValue) != null) {
            setDataAlter(alterSet, CTL_PROPORTION_DATATABLE);
        }
    }

    /**
     * Shows the tab that matches the table initDataTable fills, based on the cached scheme type.
     */
    private void activeTab() {
        Tab tab = this.getControl(CTL_TABAP);
        if (this.isCompared()) {
            tab.activeTab(COMPARED_TAB);
        } else {
            tab.activeTab(PROPORTION_TAB);
        }
    }

    /**
     * 清除表格数据
     */
    private void clearDataTable() {
        // Removes the rows of both entries. updateCache and updateView then make the client show
        // the emptied tables.
        IDataModel dataModel = this.getModel();

        dataModel.deleteEntryData(CTL_COMPARED_DATATABLE);
        dataModel.deleteEntryData(CTL_PROPORTION_DATATABLE);

        dataModel.updateCache();
        this.getView().updateView(CTL_COMPARED_DATATABLE);
        this.getView().updateView(CTL_PROPORTION_DATATABLE);
    }


    /**
     * 更改分析方案
     *
     * @param e PropertyChangedArgs
     */
    private void changeAnalysisScheme(PropertyChangedArgs e) {
        if (this.checkAnalysisSchemeProperty(e)) {
            this.getView().setEnable(true, CTL_ECHARTS_BOX);
            if (this.isDefaultScheme()) {
                //默认方案重新获取数据
                if (!this.initDefaultSchemeData()) {
                    this.refreshChartsBox();
                    this.clearDataTable();
                    this.clearChartView();
                    this.setBtnVisible(false);
                    return;
                }
                // Clearing the wrong-scheme message lets chart type and data type changes work
                // again.
                this.getPageCache().remove(ISWRONGSCHEME);
            } else {
                //获取数据
                if (changeOtherScheme()) {
                    return;
                }
            }
            this.activeTab();
            this.initDataTable();
            //重置当前数据类型
            this.resetBtnCurrAnalysisDataType();
            //重置echarts可选类型
            this.refreshChartsBox();
            this.refreshCharts();
            this.setBtnVisible(this.isCompared());

            //清除数据
            this.clearCache();
        }
    }

    /**
     * 更改方案时处理正常数据
     *
     * @return boolean
     */
    private boolean changeOtherScheme() {
        // Runs even when errorMsg is cached. On success it returns an empty string after writing
        // CALCULATEDATA.
        String msg = getAndCacheMoneyData();
        Boolean isErrorMsg = false;
        if (this.getPageCache().get("errorMsg") != null) {
            msg = this.getPageCache().get("errorMsg");
            isErrorMsg = true;
        }
        if (!StringUtil.isEmptyString(msg)) {
            this.getPageCache().put(ISWRONGSCHEME, msg);
            if (isErrorMsg) {
                this.getView().showErrorNotification(msg);
            } else {
                this.getView().showTipNotification(msg);
            }
            this.refreshChartsBox();
            this.clearDataTable();
            this.clearChartView();
            this.setBtnVisible(false);

            this.refreshChartsBox();
            return true;
        } else {
            this.getPageCache().remove(ISWRONGSCHEME);
        }
        return false;
    }

    /**
     * 检查分析方案是否变化
     *
     * @param e PropertyChangedArgs
     * @return boolean
     */
    private boolean checkAnalysisSchemeProperty(PropertyChangedArgs e) {
        DynamicObject as = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (as == null) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            this.getModel().setValue(CTL_ANALYSIS_SCHEME, oldValue);
            return false;
        } else {
            Long id = as.getLong("id");
            this.setCurrAnalysisSchemeType(id);
            return true;
        }
    }

    /**
     * 设置当前分析类型及预警数据
     */
    private void setCurrAnalysisSchemeType(Long id) {
        this.getView().getPageCache().remove(DataAlterValue);
        this.getView().getPageCache().remove(CurrAnalysisSchemeType);
        DynamicObject analysisDy = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_analysishelper");
        this.getView().getPageCache().put(CurrAnalysisSchemeType, analysisDy.getString("analysistype"));
        // 获取预警数据
        Map<String, Pair<List<Pair<String, String>>, List<String>>> alertNum = AnalysisPageServiceHelper.getAlertNum(id);
        this.getView().getPageCache().put(DataAlterValue, SerializationUtils.toJsonString(alertNum));
    }

    /**
     * 获取当前数据的预警的数据
     */
    private List<String> getAlertNumsList() {
        //返回的数据
        List<String> al = new ArrayList<>();
        Map<String, List> p = getCurrAlertNumPair();
        if (p != null) {
            List<Map<String, String>> p1 = p.get("p1");
            for (Map<String, String> pair : p1) {
                String p11 = pair.get("p1").replace("#", "");
                String p12 = pair.get("p2").replace("#", "");
                if (!al.contains(p11)) {
                    al.add(p11);
                }
                if (!al.contains(p12)) {
                    al.add(p12);
                }
            }
            List<String> p2 = p.get("p2");
            for (String pb : p2) {
                if (!al.contains(pb)) {
                    al.add(pb);
                }
            }
        }
        return al;
    }


    /**
     * Returns null when no alert JSON is cached. Otherwise it picks the entry for the current
     * view: for compared schemes "2" selects balance, "3" selects the variable proportion entry
     * and anything else selects money, while proportion schemes use "proportion". A missing entry
     * also yields null.
     */
    private Map getCurrAlertNumPair() {
        //预警的数据
        String dataValue = this.getView().getPageCache().get(DataAlterValue);
        if (dataValue == null) {
            return null;
        }
        Map<String, Map> alert = SerializationUtils.fromJsonString(dataValue, Map.class);
        //当前数据类型
        String dataType = this.getView().getPageCache().get(CurrAnalysisDataType);
        if (this.isCompared()) {
            if (StringUtils.equals(dataType, "2")) {
                return alert.get(BALANCE);
            } else if (StringUtils.equals(dataType, "3")) {
                return alert.get(VARIABLEPROPORTION);
            } else {
                return alert.get(MONEY);
            }
        } else {
            return alert.get("proportion");
        }
    }

    /**
     * 检查当前数据类型
     *
     * @param e PropertyChangedArgs
     * @return boolean
     */
    private boolean checkChangedDataType(PropertyChangedArgs e) {
        String newValue = e.getChangeSet()[0].getNewValue().toString();
        String oldValue = e.getChangeSet()[0].getOldValue().toString();
        if (!StringUtils.equals(oldValue, newValue)) {
            getView().getPageCache().put(CurrAnalysisDataType, newValue);
            return true;
        }
        return false;
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        getView().getPageCache().remove(CurrAnalysisDataType);
    }

    /**
     * 清空图表
     */
    private void clearChartView() {
        // Builds a chart object for the cached chart type over the custom chart control, then
        // empties and redraws it.
        String type = this.getPageCache().get(CurrChartType);
        AnalysisChart chart = AnalysisChartsFactory.getChartInstace(this.getControlChart(), ChartType.getChartType(type), false);
        chart.clearData();
        chart.refresh();
    }

    /**
     * 更改echarts
     *
     * @param e PropertyChangedArgs
     */
    private void changeEcharts(PropertyChangedArgs e) {
        if (StringUtils.isNotEmpty(this.isOperationContinue())) {
            this.getView().showTipNotification(this.isOperationContinue());
            return;
        }

        String type = e.getChangeSet()[0].getNewValue().toString();
        if (StringUtils.isEmpty(type)) {
            return;
        }

        this.getPageCache().put(CurrChartType, type);
        this.initRenderEcharts();
    }

    /**
     * Echarts加载数据
     */
    private void initRenderEcharts() {

        String chartType = this.getView().getPageCache().get(CurrChartType);
        if (StringUtils.isEmpty(chartType)) {
            return;
        }

        Map<String, LinkedHashMap<String, Number>> data = this.getComparedChartData();
        if (!this.isCompared()) {
            data = this.getProportionChartData();
        }

        this.bindChartData(chartType, data);

        //将当前数据缓存
        this.getPageCache().put(CHARTDATA, SerializationUtils.toJsonString(data));
    }

    /**
     * 绑定chart数据
     *
     * @param chartType chartType
     */
    private void bindChartData(String chartType, Map<String, LinkedHashMap<String, Number>> data) {
        AnalysisChart chart = AnalysisChartsFactory.getChartInstace(this.getControlChart(), ChartType.getChartType(chartType), false);
        if (!this.isCompared() || isCurrDataTypePercentage()) {
            chart.setPercentage(true);
        }
        chart.setSubText(this.getUnitInfo());
        chart.setBlingMembers(this.getBlingMembers());
        chart.setAlterNum(this.getAlertNumsList());
        chart.setChartData(data);
        chart.refresh();
    }

    /**
     * Echarts切换横纵坐标
     */
    private void switchChartAxis() {
        String chartType = this.getView().getPageCache().get(CurrChartType);
        String chartData = this.getPageCache().get(CHARTDATA);
        if (StringUtils.isNotEmpty(chartType) && StringUtils.isNotEmpty(chartData)) {
            try {
                Map<String, LinkedHashMap<String, Number>> transformAxisData = ChartDataServiceHelper.transformAxisData(SerializationUtils.fromJsonString(chartData, Map.class));
                this.bindChartData(chartType, ChartDataServiceHelper.buildLimitedSeriesData(transformAxisData));
                this.getPageCache().put(CHARTDATA, SerializationUtils.toJsonString(transformAxisData));
            } catch (Exception ex) {
                AbstractBaseFormPlugin.log.error("Echarts switch axis failed", ex);
                this.getView().showErrorNotification(ResManager.loadKDString("切换坐标失败。", "AnalysisHelperPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取高亮选中成员集合
     */
    @SuppressWarnings("unchecked")
    private List<String> getBlingMembers() {
        List<String> blingMembers = new ArrayList<>(MAXSERIES);
        DynamicObject dy = (DynamicObject) this.getModel().getValue(CTL_ANALYSIS_SCHEME);
        if (this.isCompared() && !StringUtils.equals(dy.getString("number"), "default") && this.isBling()) {
            Long analysisId = dy.getLong("id");
            // 获取配置方案中的分析维度number
            DynamicObject analysisDim = AnalysisPageServiceHelper.getAnalysisDim(analysisId);
            String analysisDimNumber = analysisDim.getString("number");
            // 获取方案选中的成员集合
            this.checkMsgChange();
            String selectedCellsInfoMapStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
            Map<String, Map<String, String>> selectedCellsInfoMap = (Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr);
            // 获取成员展示类型
            boolean isDisplayName = this.isDisplayName();
            for (Map.Entry<String, Map<String, String>> outerMap : selectedCellsInfoMap.entrySet()) {
                // 获取选中成员number
                String memberNumber = outerMap.getValue().get(analysisDimNumber);
                // The member lookup is keyed by model number, so the model id is converted first.
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), analysisDimNumber, memberNumber);
                String member = isDisplayName ? memberByNumber.getName() : memberNumber;
                if (!blingMembers.contains(member)) {
                    blingMembers.add(member);
                }
            }
            return blingMembers;
        }
        return blingMembers;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    private void analysisCurrData() {
    }

    private void sendContentToGPT(String content) {
    }

    /**
     * Called by the refresh button and by dealMsg. A successful default scheme keeps the current
     * chart type and data type; the other path resets the chart type through refreshChartsBox. On
     * failure both paths leave cleared tables and chart with hidden buttons.
     */
    public void refreshPage() {
        if (StringUtils.isNotEmpty(this.isOperationContinue())) {
            this.getView().showTipNotification(this.isOperationContinue());
            return;
        }

        if (this.isDefaultScheme()) {
            if (!this.initDefaultSchemeData()) {
                this.refreshChartsBox();
                this.clearDataTable();
                this.clearChartView();
                this.setBtnVisible(false);
                return;
            }
            this.setBtnVisible(true);
            this.getPageCache().remove(ISWRONGSCHEME);
        } else {
            //获取数据
            if (this.refreshPageByOther()) {
                return;
            }
        }
        this.activeTab();
        this.initDataTable();
        this.refreshCharts();
    }

    /**
     * 刷新时非默认分析方案处理正常数据
     *
     * @return boolean
     */
    private boolean refreshPageByOther() {
        DynamicObject sch = (DynamicObject) this.getModel().getValue(CTL_ANALYSIS_SCHEME);
        this.setCurrAnalysisSchemeType(sch.getLong("id"));
        String msg = getAndCacheMoneyData();
        Boolean isErrorMsg = false;
        if (this.getPageCache().get("errorMsg") != null) {
            msg = this.getPageCache().get("errorMsg");
            isErrorMsg = true;
        }
        if (!StringUtil.isEmptyString(msg)) {
            this.getPageCache().put(ISWRONGSCHEME, msg);
            if (isErrorMsg) {
                this.getView().showErrorNotification(msg);
            } else {
                this.getView().showTipNotification(msg);
            }
            this.clearDataTable();
            this.clearChartView();
            this.setBtnVisible(false);

            this.refreshChartsBox();
            return true;
        } else {
            this.getPageCache().remove(ISWRONGSCHEME);
            this.setBtnVisible(this.isCompared());

            this.refreshChartsBox();
        }
        return false;
    }

    /**
     * 刷新图表和表格数据
     */
    private void refreshCharts() {
        if (StringUtils.isEmpty(this.isOperationContinue())) {
            this.initRenderEcharts();
            this.initDataTable();
        }
    }

    /**
     * 当前数据是否百分比类型
     *
     * @return boolean
     */
    private boolean isCurrDataTypePercentage() {
        if (StringUtils.equals(this.getView().getPageCache().get(CurrAnalysisDataType), "3")) {
            return true;
        }
        return false;
    }

    /**
     * 当前分析为对比分析 true
     *
     * @return boolean
     */
    private boolean isCompared() {
        String type = this.getView().getPageCache().get(CurrAnalysisSchemeType);
        if (StringUtils.equals("2", type)) {
            return false;
        }
        return true;
    }

    /**
     * 成员名称or编码
     *
     * @return boolean true 名称 false 编码
     */
    private boolean isDisplayName() {
        return this.getSchemeFieldDataFromDB("displaytype");
    }

    /**
     * 高亮当前分析的成员(分析维度 true 高亮显示 false 不高亮显示)
     *
     * @return boolean
     */
    private boolean isBling() {
        return this.getSchemeFieldDataFromDB("isbling");
    }

    /**
     * Loads just the requested field of the selected scheme. It returns true when no scheme is
     * selected or the record cannot be loaded.
     */
    private boolean getSchemeFieldDataFromDB(String field) {
        DynamicObject dy = (DynamicObject) this.getModel().getValue(CTL_ANALYSIS_SCHEME);
        if (Objects.nonNull(dy)) {
            DynamicObject analysisScheme = BusinessDataServiceHelper.loadSingleFromCache(dy.getLong("id"), "bcm_analysishelper", field);
            if (Objects.nonNull(analysisScheme)) {
                return analysisScheme.getBoolean(field);
            }
        }
        return true;
    }


    /**
     * 重置echarts类型选项
     */
    private void refreshChartsBox() {
        ComboEdit comboEdit = this.getControl(CTL_ECHARTS_BOX);
        ComboProp cp = (ComboProp) comboEdit.getProperty();
        List<ComboItem> comboItemList = cp.getComboItems().stream().map((item) -> {
            return new ComboItem(item.getName(), item.getValue(), item.getImageKey());
        }).collect(Collectors.toList());
        if (this.getModel().getValue(CTL_ANALYSIS_SCHEME) == null || !StringUtil.isEmptyString(isWrongScheme())) {
            comboItemList.stream().forEach((v) -> {
                if (!ChartType.PIE.getType().equals(v.getValue()) && !ChartType.CIRCULAR_PIE.getType().equals(v.getValue())) {
                    v.setItemVisible(true);
                } else {
                    v.setItemVisible(false);
                }
            });
            this.getModel().setValue(CTL_ECHARTS_BOX, ChartType.COLUMN_BAR.getType());
            this.getPageCache().put(CurrChartType, ChartType.COLUMN_BAR.getType());
        } else if (this.isCompared()) {
            comboItemList.stream().forEach((v) -> {
                if (!ChartType.PIE.getType().equals(v.getValue()) && !ChartType.CIRCULAR_PIE.getType().equals(v.getValue())) {
                    v.setItemVisible(true);
                } else {
                    v.setItemVisible(false);
                }
            });
            this.getModel().setValue(CTL_ECHARTS_BOX, ChartType.COLUMN_BAR.getType());
            this.getPageCache().put(CurrChartType, ChartType.COLUMN_BAR.getType());
        } else {
            comboItemList.stream().forEach((v) -> {
                v.setItemVisible(true);
            });
            this.getModel().setValue(CTL_ECHARTS_BOX, ChartType.PIE.getType());
            this.getPageCache().put(CurrChartType, ChartType.PIE.getType());
        }
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 将预警行号集合对应的表格行标红显示
     *
     * @param rows      行号集合
     * @param ctl_Table 哪个表格
     */
    private void setDataAlter(Set<Integer> rows, String ctl_Table) {
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ClientActions.createRowStyleBuilder().setRows(rows.stream().mapToInt(Integer::intValue).toArray()).setForeColor("red").buildStyle().build().invokeControlMethod(proxy, ctl_Table);
    }

    /**
     * 打开最大化界面
     */
    private void openMaxView() {
        if (StringUtils.isNotEmpty(this.isOperationContinue())) {
            this.getView().showTipNotification(this.isOperationContinue());
            return;
        }
        if (!StringUtil.isEmptyString(isWrongScheme())) {
            this.getView().showTipNotification(this.isWrongScheme());
            return;
        }

        //当前图形数据
        String chartData = this.getPageCache().get(CHARTDATA);
        String chartType = this.getPageCache().get(CurrChartType);

        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_analysis_max");
        param.setCustomParam("chartData", chartData);
        param.setCustomParam("chartType", chartType);
        param.setCustomParam("schemeType", this.isCompared());

        param.setCustomParam("unit", this.getUnitInfo());
        if (this.isCompared()) {
            param.setCustomParam("isPercentage", this.isCurrDataTypePercentage());
            List<String> blingMembers = this.getBlingMembers();
            param.setCustomParam("blingMembers", SerializationUtils.toJsonString(blingMembers));
        } else {
            // 占比分析的图形数据显示百分比
            param.setCustomParam("isPercentage", true);
        }
        // 预警数据
        if (StringUtils.isNotEmpty(this.getView().getPageCache().get(DataAlterValue))) {
            List<String> alertNumsList = this.getAlertNumsList();
            param.setCustomParam(DataAlterValue, SerializationUtils.toJsonString(alertNumsList));
        }
        this.getView().showForm(param);
    }

    /**
     * 设置数据类型按钮及切换坐标按钮显示或隐藏
     *
     * @param visible 是否可视
     */
    private void setBtnVisible(boolean visible) {
        this.getView().setVisible(visible, "btn_compared_money", "btn_compared_balance", "btn_compared_percentage", BTN_SWITCHAXIS);
    }

    /**
     * 重置默认当前数据类型
     */
    private void resetBtnCurrAnalysisDataType() {
        this.getModel().setValue(BTN_COMPARED_GROUP, "1");
        this.getView().getPageCache().put(CurrAnalysisDataType, "1");
    }

    private Chart getControlChart() {
        return this.getControl(CTL_CUSTOMCHARTAP);
    }

    /**
     * 模型id入缓存
     */
    private void initModel() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put(MODEL, String.valueOf(modelId));
    }

    /**
     * Reads the computed map and returns its chart series for the current data type: "2" for
     * balance, "3" for variable proportion, anything else for money.
     */
    private Map<String, LinkedHashMap<String, Number>> getComparedChartData() {
        Map<String, Object> dataSource = this.getDataSourceCache();
        //当前数据类型
        String dataType = this.getView().getPageCache().get(CurrAnalysisDataType);
        if (StringUtils.equals(dataType, "2")) {
            return (Map) ((Map) dataSource.get(CHARTDATA)).get(BALANCE);
        } else if (StringUtils.equals(dataType, "3")) {

            return (Map) ((Map) dataSource.get(CHARTDATA)).get(VARIABLEPROPORTION);
        } else {

            return (Map) ((Map) dataSource.get(CHARTDATA)).get(MONEY);
        }
    }

    /**
     * After the JSON round trip the cached rows are plain maps; each one is turned back into a
     * ComparedDataTable by writing it to JSON and parsing that with fastjson.
     */
    private List<ComparedDataTable> getComparedDataTable() {
        List list = (List) this.getDataSourceCache().get(TABLEDATA);
        List<ComparedDataTable> collect = (List) list.stream().map((v) -> {
            return (ComparedDataTable) JSONObject.parseObject(SerializationUtils.toJsonString(v), ComparedDataTable.class);
        }).collect(Collectors.toList());
        return collect;
    }

    /**
     * 当前Data
     *
     * @return Map
     */
    private Map<String, LinkedHashMap<String, Number>> getProportionChartData() {
        return (Map) this.getDataSourceCache().get(CHARTDATA);
    }

    /**
     * 当前table数据
     *
     * @return List
     */
    private List<ProportionDataTable> getProportionDataTable() {
        // Same conversion as getComparedDataTable, producing ProportionDataTable rows.
        List list = (List) this.getDataSourceCache().get(TABLEDATA);
        List<ProportionDataTable> collect = (List) list.stream().map((v) -> {
            return (ProportionDataTable) JSONObject.parseObject(SerializationUtils.toJsonString(v), ProportionDataTable.class);
        }).collect(Collectors.toList());
        return collect;
    }


    @SuppressWarnings("unchecked")
    private Map<String, Object> getDataSourceCache() {
        String dataStr = this.getPageCache().get(CALCULATEDATA);
        Map<String, Object> dataSource = SerializationUtils.fromJsonString(dataStr, Map.class);
        return dataSource;
    }

    @SuppressWarnings("unchecked")
    private String getAndCacheMoneyData() {
        Long analysisId = ((DynamicObject) this.getModel().getValue(CTL_ANALYSIS_SCHEME)).getLong("id");
        String selectedCellsInfoMapStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
        Long modelId = LongUtil.toLong(this.getPageCache().get(MODEL));
        List<String> changeDimNumber = (List<String>) this.getView().getFormShowParameter().getCustomParam("changeDim");
        Boolean isMutilChangeDim = (Boolean) this.getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
        String unit = (String) this.getView().getFormShowParameter().getCustomParam("unit");
        //多个变动维度时做提示
        if (isMutilChangeDim) {
            if (!this.isCompared()) {
                //占比分析只能有一个变动维度
                return ResManager.loadKDString("占比分析中只能有一个变动维，无法选择此方案。", "AnalysisPageServiceHelper_2", "fi-bcm-formplugin", new Object[0]);
            }
            return ResManager.loadKDString("对比分析中与分析维相同维度之外的变动维只能有一个，无法选择此方案。", "AnalysisPageServiceHelper_0", "fi-bcm-formplugin", new Object[0]);
        } else {
            String rowCallDimStr = (String) this.getView().getFormShowParameter().getCustomParam("rowColDims");
            List<String> rowCallDim = (List<String>) ObjectSerialUtil.deSerializedBytes(rowCallDimStr);
            //得到金额数据
            Object data = AnalysisPageServiceHelper.getMoneyData(analysisId, selectedCellsInfoMapStr, modelId, changeDimNumber, rowCallDim, unit);
            // The data service reports a problem by returning a String instead of data; it is
            // passed up as the message.
            if (data instanceof String) {
                return String.valueOf(data);
            }
            //得到金额数据后进行计算，对比和占比，存缓存
            Map<String, Object> resData = null;
            if (this.isCompared()) {
                resData = CalServiceHelper.calComparedData(data, this.isDisplayName());
            } else {

                resData = CalServiceHelper.calProportionData(data, this.isDisplayName());
                //resData为null表示所有样本数据为0
                if (resData == null) {
                    return ResManager.loadKDString("当前分析维成员数据总和为0,无法进行占比分析。", "AnalysisHelperPlugin_3", "fi-bcm-formplugin", new Object[0]);
                }
            }
            //存缓存
            this.getPageCache().put(CALCULATEDATA, SerializationUtils.toJsonString(resData));
            return "";
        }
    }

    /**
     * 依据传入的页面参数计算并缓存默认方案的数据
     *
     * @return boolean 数据是否准备成功
     */
    @SuppressWarnings("unchecked")
    private boolean initDefaultSchemeData() {
        //模型下模板不一致
        if (this.getPageCache().get("errorMsg") != null) {
            //模板不一致    验证返回提示msg
            String msg = this.getPageCache().get("errorMsg");
            this.getView().showErrorNotification(msg);
            this.getPageCache().put(ISWRONGSCHEME, msg);
            return false;
        }

        // 1.变动维度
        // 2.数据集
        // 3.变动维成员数据：<维度成员，<会计期间，金额>>
        Long modelId = LongUtil.toLong(this.getPageCache().get(MODEL));
        //拿到模型下的NUmber
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model");
        String modelNumber = modelDy.getString("number");
        String selectedCellsInfoMapStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap");
        List<String> changeDimNumberList = (List<String>) this.getView().getFormShowParameter().getCustomParam("changeDim");
        Boolean isMutilChangeDim = (Boolean) this.getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
        String unit = (String) this.getView().getFormShowParameter().getCustomParam("unit");
        Map<String, Map<String, String>> selectedCellsInfoMap = ((Map<String, Map<String, String>>) ObjectSerialUtil.deSerializedBytes(selectedCellsInfoMapStr));
        //多个变动维度或变动维度大于2时做提示
        if (isMutilChangeDim || (changeDimNumberList != null && changeDimNumberList.size() > 2)) {
            String tips = ResManager.loadKDString("当前存在多个变动维度，无法选择默认方案。", "AnalysisHelperPlugin_0", "fi-bcm-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            this.getPageCache().put(ISWRONGSCHEME, tips);
            return false;
        } else {
            if (Objects.isNull(changeDimNumberList)) {
                changeDimNumberList = new ArrayList<>(2);
            }
            //单个单元格或单个变动维时补充行列维度
            buildSingleCellOrSingleRowColParams(changeDimNumberList, selectedCellsInfoMap, modelId);
            // With fewer than two dimensions after filling, it returns false without a tip or
            // wrong-scheme message; callers then hide the buttons.
            if (Objects.isNull(changeDimNumberList) || changeDimNumberList.size() < 2) {
                return false;
            }
            List<String> orderDims = this.verifyDimensionOrder(changeDimNumberList, modelId);
            // An empty ordered list means none of the dimensions were found among the model's
            // dimensions, so the original order is kept.
            changeDimNumberList = orderDims.isEmpty() ? changeDimNumberList : orderDims;
            Map<String, Object> resultMap = this.getDimNumberAndNameMap(changeDimNumberList, selectedCellsInfoMap, modelId);
            Boolean switchAxis = (Boolean) resultMap.get(SWITCHAXIS);
            Map<String, Map<String, String>> dimNumberAndNameMap = (Map<String, Map<String, String>>) resultMap.get(DIMNUMBERANDNAMEMAP);

            List<String> analysisMembers = new ArrayList<>(16);
            Map<String, Map<String, String>> defaultSelectedCellMap = Maps.newLinkedHashMapWithExpectedSize(MAXSERIES);
            // When the first dimension has fewer members than the second, the roles swap. For
            // example, with [Entity, Period] holding 3 and 5 members, Period becomes the analysis
            // dimension and Entity the changing one.
            String analysisNumber = switchAxis ? changeDimNumberList.get(1) : changeDimNumberList.get(0);
            String changeNumber = switchAxis ? changeDimNumberList.get(0) : changeDimNumberList.get(1);
            // For cells c1{E:e1,P:p1}, c2{E:e2,P:p1}, c3{E:e1,P:p2}, with E as analysis and P as
            // changing dimension, analysisMembers becomes [e1,e2] and defaultSelectedCellMap
            // becomes {p1:c1, p2:c3}.
            for (Map<String, String> cellInfo : selectedCellsInfoMap.values()) {
                // The analysis member is read before the skip below, so later cells of an already
                // grouped changing member still add analysis members.
                String analysisDimMemberNumber = cellInfo.get(analysisNumber);
                //分析维成员最多取12个
                if (analysisMembers.size() < MAXSERIES && !analysisMembers.contains(analysisDimMemberNumber)) {
                    analysisMembers.add(analysisDimMemberNumber);
                }
                String changeDimMemberNumber = cellInfo.get(changeNumber);
                //每个变动维成员只取第一个单元格
                if (defaultSelectedCellMap.size() != 0 && defaultSelectedCellMap.containsKey(changeDimMemberNumber)) {
                    continue;
                }
                //根据变动维度进行分组取第一个
                cellInfo.put(analysisNumber, changeDimMemberNumber);
                defaultSelectedCellMap.put(changeDimMemberNumber, cellInfo);
            }

            Pair<String, List<String>> dimPair = Pair.onePair(analysisNumber, analysisMembers);
            Map<String, List<Pair<String, BigDecimal>>> data = Maps.newLinkedHashMapWithExpectedSize(MAXSERIES);
            // Copying into a LinkedHashMap keeps the helper's entry order for the later
            // calculation.
            data.putAll(AnalysisPageServiceHelper.queryOlapDataCONSTRACT(dimPair, defaultSelectedCellMap, analysisNumber, modelNumber));
            //格式化单位
            NumberDecimalUtils.valDecimalFormatter(data, unit);
            AnalysisPageServiceHelper.validaData(data, analysisMembers, dimNumberAndNameMap, changeNumber, analysisNumber, true);
            // The default scheme passes true here, where other schemes pass their displaytype
            // setting.
            Map<String, Object> comparedData = CalServiceHelper.calComparedData(data, true);
            this.getPageCache().put(CALCULATEDATA, SerializationUtils.toJsonString(comparedData));
            return true;
        }
    }

    /**
     * 按模型中维度的顺序排列变动维度
     *
     * @param changeDimNumberList
     * @param modelId
     * @return
     */
    private List<String> verifyDimensionOrder(List<String> changeDimNumberList, Long modelId) {
        List<String> tempDimList = (List<String>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(changeDimNumberList), List.class);
        List<String> orderDimensionList = (List<String>)
                BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                        "number",
                        new QFilter("model", "=", modelId).toArray(), "dseq")
                        .values().stream().map(v -> v.getString("number")).filter(v -> tempDimList.contains(v)).collect(Collectors.toList());
        return Objects.isNull(orderDimensionList) ? new ArrayList<>(0) : orderDimensionList;
    }

    /**
     * 单个单元格或单个变动维时，按模型中的维度顺序将行列维度补充到changeDim中
     *
     * @param changeDimNumberList
     * @param selectedCellsInfoMap
     * @param modelId
     */
    private void buildSingleCellOrSingleRowColParams(List<String> changeDimNumberList, Map<String,
            Map<String, String>> selectedCellsInfoMap, Long modelId) {
        if (selectedCellsInfoMap.size() == 1 || changeDimNumberList.size() == 1) {
            String rowCallDimStr = (String) this.getView().getFormShowParameter().getCustomParam("rowColDims");
            List<String> rowCallDim =
                    (List<String>) ObjectSerialUtil.deSerializedBytes(rowCallDimStr);
            Map<Object, DynamicObject> dimMap =
                    BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                            "number",
                            new QFilter("model", "=", modelId).toArray(), "dseq");
            List<String> dimNums =
                    dimMap.values().stream().map(o -> o.getString("number")).collect(Collectors.toList());
            // Example: model order [Account, Entity, Period], list [Period], row and column
            // dimensions [Account, Period]. Account has index 0 and Period index 2, so Account is
            // inserted first, giving [Account, Period].
            for (String dimNum : dimNums) {
                if (rowCallDim.contains(dimNum) && !changeDimNumberList.contains(dimNum)) {
                    if (changeDimNumberList.size() == 2) {
                        return;
                    }
                    // With an empty list the new dimension is compared with itself; equal indexes
                    // send it to the end, so the first one added simply starts the list.
                    String firDim = changeDimNumberList.size() != 0 ?
                            changeDimNumberList.get(0) : dimNum;
                    int newIndex = dimNums.indexOf(dimNum);
                    int oldIndex = dimNums.indexOf(firDim);
                    if (newIndex < oldIndex) {
                        changeDimNumberList.add(0, dimNum);
                    } else {
                        changeDimNumberList.add(dimNum);
                    }
                }
            }
        }
    }


    /**
     * 获取维度名称和维度编码map
     *
     * @param changeDimNumber changeDimNumber
     * @return 是否切换坐标及由维度编码-成员信息构成的Map
     */
    private Map<String, Object> getDimNumberAndNameMap(List<String> changeDimNumber, Map<String,
            Map<String, String>> selectedCellsInfoMap, Long modelId) {
        Map<String, Object> resultMap = new HashMap<>(2);
        Map<String, Map<String, String>> dimNumberAndNameMap = new HashMap<>(MAXSERIES);
        //分析维度成员信息
        Map<String, String> analysisDimNumberMap = AnalysisPageServiceHelper.getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber.get(0), modelId);
        //变动维度成员信息
        Map<String, String> changeDimNumberMap = AnalysisPageServiceHelper.getChangeDimNumberMap(selectedCellsInfoMap, changeDimNumber.get(1), modelId);
        resultMap.put(SWITCHAXIS, false);
        if (analysisDimNumberMap.size() < changeDimNumberMap.size()) {
            resultMap.put(SWITCHAXIS, true);
        }
        dimNumberAndNameMap.put(changeDimNumber.get(0), analysisDimNumberMap);
        dimNumberAndNameMap.put(changeDimNumber.get(1), changeDimNumberMap);
        resultMap.put(DIMNUMBERANDNAMEMAP, dimNumberAndNameMap);
        return resultMap;
    }

    /**
     * 未选择方案时返回提示
     *
     * @return String
     */
    private String isOperationContinue() {
        if (this.getModel().getValue(CTL_ANALYSIS_SCHEME) == null) {
            return ResManager.loadKDString("请先选择方案", "AnalysisHelperPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 方案错误
     *
     * @return String
     */
    private String isWrongScheme() {
        if (StringUtil.isEmptyString(this.getPageCache().get(ISWRONGSCHEME))) {
            return "";
        } else {
            return this.getPageCache().get(ISWRONGSCHEME);
        }
    }

    /**
     * The default scheme is recognised only by the number "default".
     */
    private boolean isDefaultScheme() {
        DynamicObject sch = (DynamicObject) this.getModel().getValue(CTL_ANALYSIS_SCHEME);
        if (StringUtils.equals(sch.getString("number"), "default")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On a "refresh" command, copies the parent's current show parameters into the page cache:
     * changeDim as JSON or the clear marker, the selected cells, isMutilchangeDim as text, and
     * errorMsg and unit, which are put or removed. checkMsgChange later writes these back into the
     * show parameters before recomputing.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("refresh".equals(com.getOperation())) {
            List<String> changeDim = (List<String>) this.getView().getFormShowParameter().getCustomParam("changeDim");
            if (changeDim != null) {
                this.getPageCache().put("changeDim", SerializationUtils.toJsonString(changeDim));
            } else {
                this.getPageCache().put("changeDim", CLEARPARAM);
            }
            this.getPageCache().put("selectedCellsInfoMap", (String) this.getView().getFormShowParameter().getCustomParam("selectedCellsInfoMap"));
            Boolean isMutilChangeDim = (Boolean) this.getView().getFormShowParameter().getCustomParam("isMutilchangeDim");
            // A null flag is stored as the text "null", which Boolean.parseBoolean in
            // checkMsgChange reads as false.
            this.getPageCache().put("isMutilchangeDim", String.valueOf(isMutilChangeDim));
            String errorMsg = (String) this.getView().getFormShowParameter().getCustomParam("errorMsg");
            if (!StringUtil.isEmptyString(errorMsg)) {
                this.getPageCache().put("errorMsg", errorMsg);
            } else {
                this.getPageCache().remove("errorMsg");
            }
            String unit = (String) this.getView().getFormShowParameter().getCustomParam("unit");
            if (!StringUtil.isEmptyString(unit)) {
                this.getPageCache().put("unit", unit);
            } else {
                this.getPageCache().remove("unit");
            }
            //首个参数为false时立即刷新页面
            if (CollectionUtils.isNotEmpty(com.getParam()) && !(boolean) com.getParam().get(0)) {
                this.checkMsgChange();
                refreshCunit();
                this.refreshPage();
            }
        }
    }

    /**
     * 将刷新时的缓存放入参数用于加载数据
     */
    private void checkMsgChange() {
        if (this.getPageCache().get("changeDim") != null) {
            String changeDimStr = this.getPageCache().get("changeDim");
            if (!CLEARPARAM.equals(changeDimStr)) {
                List<String> changeDim = (List<String>) SerializationUtils.fromJsonString(changeDimStr, List.class);
                this.getView().getFormShowParameter().setCustomParam("changeDim", changeDim);
            } else {
                this.getView().getFormShowParameter().setCustomParam("changeDim", null);
            }
        }
        if (this.getPageCache().get("selectedCellsInfoMap") != null) {
            this.getView().getFormShowParameter().setCustomParam("selectedCellsInfoMap", this.getPageCache().get("selectedCellsInfoMap"));
        }
        if (this.getPageCache().get("isMutilchangeDim") != null) {
            String isMutilchangeDim = this.getPageCache().get("isMutilchangeDim");
            boolean aBoolean = Boolean.parseBoolean(isMutilchangeDim);
            this.getView().getFormShowParameter().setCustomParam("isMutilchangeDim", aBoolean);
        }
        if (this.getPageCache().get("unit") != null) {
            String unit = this.getPageCache().get("unit");
            this.getView().getFormShowParameter().setCustomParam("unit", unit);
        }
    }

    /**
     * 刷新或切方案时先缓存子页面传的unit参数
     */
    public void refreshCunit() {
        if (Objects.nonNull(this.getPageCache().get("unit"))) {
            String unit = this.getPageCache().get("unit");
            this.getPageCache().put("cunit", unit);
        } else {
            this.getPageCache().put("cunit", "");
        }
    }


    /**
     * 将unit转换成展示的单位字符串
     */
    private String getUnitInfo() {
        String unit = Objects.isNull(this.getPageCache().get("cunit")) ?
                (String) this.getView().getFormShowParameter().getCustomParam("unit") :
                this.getPageCache().get("cunit");
        return NumberDecimalUtils.getDisplayUnit(unit);
    }
}
