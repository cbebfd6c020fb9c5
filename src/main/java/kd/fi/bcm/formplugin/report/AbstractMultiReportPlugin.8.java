package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    protected ReportCacheService cacheService;
    private ReportTabModel currTabModel;

    /**
     * 报表、底稿缓存功能当前tab model，包括spreadmodel和templateModel
     */
    protected void cacheCurrentTabModel() {
        // No-op until a tab model exists, or when there is no current tab or spread yet, for
        // example on the first load.
        if (currTabModel == null) {
            return;
        }
        if (getCurrentReportTabInfo() == null || getSpreadModel() == null) {
            return;
        }
        getCurrentTabModel().setSpreadModel(getSpreadModel());
        getCurrentTabModel().setTemplateModel(getTemplateModel());
        cacheService.cacheReportTabModel(getCurrentTabModel());
    }

    /**
     * 重写报表切页方法，增加切页缓存
     */
    protected void switchTab(String targTabKey) {
        // Drop the filter-dimension numbers cached for this request so the target tab does not
        // reuse the ones computed for the tab being left.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        //缓存当前页签model
        cacheCurrentTabModel();

        //改变目标页签InfoManager为被选中状态
        getReportTabInfoManager().setSelectReportTabInfo(targTabKey);

        initCurrentTabModel(targTabKey);
        // Clears the template and spread fields after the target model is initialised, so they no
        // longer hold the previous tab's objects.
        resetModel2Null();
        cacherReportTabManager();
    }

    private void resetModel2Null() {
        template = null;
        spread = null;
    }

    private void setFirstReportTab2Selected() {
        //获取传入的templateId，查询对应的tabkey并设置被选中
        Object templateId = null;
        // The appointed template id is read from the form parameters only once per page; on later
        // calls templateId stays null.
        if (!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {
            templateId = getFormCustomParam("taskList_appoint_templateId");
            cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);//设置处理标识
        }

        ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);
        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        cacherReportTabManager();

        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(tab.getTabKey());
    }

    /**
     * 初始化多页签环境，并选中第一个页签
     * @param postman 报表打开参数
     */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        //重置模板和spread模型
        resetModel2Null();
        // Dimension info is collected before the tabs are built, so the first tab switch can read
        // it from the page cache.
        collectCommonDimensionInfo(postman);

        initReportTabInfoByPostman(postman);
        setFirstReportTab2Selected();

        contructReportTab();
        cacheIsRptTabVisible(true);
    }

    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<String>();
        Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            ReportTabInfo tab = (ReportTabInfo)it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String,Object> features = tabap.createControl();

        // The busy tip is given only under the zh_CN key.
        Map<String,Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍后...","AbstractMultiReportPlugin_20","fi-bcm-formplugin",new Object[0]));
        features.put("busyTip", busyTips);

        getView().updateControlMetadata("reporttab", features);
        Map<String,Object> closeMap = new HashMap<>(2);
        closeMap.put("closable",true);
        //多页签下控制页签是否可关闭
        keys.forEach((key) -> {
            getView().updateControlMetadata(key,closeMap);
        });
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        // With one tab left, only the multi-report process view closes itself; elsewhere closing
        // the last tab does nothing.
        if("closeTab".equals(name)){
            if(getReportTabInfoManager().getTabCount() == 1){
                if("bcm_multireportprocess".equals(getView().getEntityId())){
                    getView().close();
                }
            } else {
                String selectKey = getPageCache().get("tabkey_selected");
                // A tab that is not selected closes at once. The selected tab asks to save first
                // when changes are pending and the user has permission.
                if(!key.equals(selectKey)){
                    //关闭未选中的 tab
                    closeTab(key);
                } else {
                    if(needAutoSave() && isHasPerm()){
                        // The callback id carries the tab key after the comma; the confirm handler
                        // has to split it back out.
                        showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？","AbstractMultiReportPlugin_16","fi-bcm-formplugin",new Object[0]),String.format("beforeChangeMember_confirmSave_closeTab,%s",key));
                    } else {
                        closeTab(key);
                    }
                }
            }
        }
        if("closeTabs".equals(name)){
            // The argument is a JSON array of objects whose "id" is a tab key. Closing every tab
            // closes the whole view instead.
            JSONArray keyArray = JSONArray.parseArray(key);
            if(keyArray.size() == getReportTabInfoManager().getTabCount()){
                getView().close();
            } else {
                for(Object o : keyArray){
                    JSONObject jsonObject = (JSONObject)o;
                    String closeKey = jsonObject.getString("id");
                    closeTab(closeKey);
                }
            }
        }
    }

    protected void closeTab(String key) {
        if (key == null || key.isEmpty()) return;
        ReportTabManager reportTabManager = getReportTabInfoManager();
        // Release the tab from the manager and the cache, and persist the manager, before choosing
        // the next tab so the closed key cannot be picked.
        reportTabManager.releaseByKey(key);
        cacheService.release(key);
        cacheService.cacheReportTabInfoManager(reportTabManager);
        // By default the tab before the closed one takes focus. If a different tab was already
        // current, it stays current.
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (getCurrentReportTabInfo() != null) {
            String currentTabKey = getCurrentReportTabInfo().getTabKey();
            if (!key.equals(currentTabKey)) {
                lastTabKey = currentTabKey;
            }
        }
        // Reactivate only when the choice differs from the cached selection, keeping the page
        // cache, the manager and the client tab in step.
        if (lastTabKey != null && !lastTabKey.equals(getPageCache().get("tabkey_selected"))) {
            getPageCache().put("tabkey_selected", lastTabKey);
            reportTabManager.setSelectReportTabInfo(lastTabKey);
            cacheService.cacheReportTabInfoManager(reportTabManager);
            Tab tab = this.getControl("reporttab");
            tab.activeTab(lastTabKey);
        }
        // The client tab is removed last, after the server state already points at the new
        // selection.
        getView().executeClientCommand("closeTab", new Object[]{key});
    }

    private static String[] entityNums = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree"};
    private String filterDimensinInfo = null;

    @Override
    public String getCommonFilterDimensionInfo() {
        if(filterDimensinInfo==null){
            filterDimensinInfo = getPageCache().get("FilterDimensinInfo");
        }
        return filterDimensinInfo;
    }

    @Override
    public String getModelNumber() {
        return QueryDimensionServiceHelper.getModelNumber(getTemplateModel().getModelId());
    }

    @Override
    protected long getTemplateId() {
        return getTemplateModel().getId();
    }

    protected long modelId = 0L;
    @Override
    public long getModelId() {
        // The super value wins. Otherwise the page cache is used ("0" counts as unset), then the
        // current template's model, which is stored back to the page cache. Returns 0 when no tab
        // is current yet.
        modelId = super.getModelId();
        if(modelId == 0L){
            if(modelId != 0L){
                return modelId;
            }
            String modelIdStr = getPageCache().get("KEY_MODEL_ID");
            if(StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)){
                modelId = Long.parseLong(modelIdStr);
            }else{
                if(getCurrentReportTabInfo() == null){
                    return modelId;
                }
                getPageCache().put("KEY_MODEL_ID",String.valueOf(getTemplateModel().getModelId()));
                modelId = getTemplateModel().getModelId();
            }
        }
        return modelId;
    }

    protected void clearCommonDimensionInfo(){
        getPageCache().remove("FilterDimensinInfo");
        filterDimensinInfo = null;
    }

    //多页签加载前收集维度成员id，加载模板提前处理方便首次切页直接使用，pageCache保存维度成员信息
    protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
        DynamicObject dyEntity = null;
        // When sorting by entity, the entity comes from the entity PK; otherwise it is the first
        // pair's p1. With no pairs it stays null and is left out of the JSON.
        if(postman.isSortByEntity()){
            dyEntity = queryDynamic("bcm_entitymembertree", postman.getEntityPK(null));
        } else {
            if (postman.getPairs() != null && !postman.getPairs().isEmpty()) {
                dyEntity = queryDynamic("bcm_entitymembertree", ((Pair) postman.getPairs().get(0)).p1);
            }
        }
        DynamicObject dyScenario = queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
        DynamicObject dyYear = queryDynamic("bcm_fymembertree", postman.getYearPK());
        DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
        DynamicObject dyPeriod = queryDynamic("bcm_periodmembertree", postman.getPeriodPK());

        JSONObject dimInfoMap = new JSONObject();
        int index = 0;
        // The array order must match entityNums. Index also advances for null members so each
        // member keeps its key; with a null scenario, index goes 1→2 and the year still lands on
        // bcm_fymembertree.
        for (DynamicObject dimObj : new DynamicObject[]{dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod}) {
            if (dimObj == null) {
                index++;
                continue;
            }
            Map<String, Object> dimItem = new HashMap<>(4);
            dimItem.put("name", dimObj.getString("name"));
            dimItem.put("number", dimObj.getString("number"));
            dimItem.put("id", dimObj.getLong("id"));
            dimInfoMap.put(entityNums[index++], dimItem);
        }
        // Only the page cache is written here. A value getCommonFilterDimensionInfo already
        // memoised in the field stays until clearCommonDimensionInfo runs.
        getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
    }

    private DynamicObject queryDynamic(String entityNum, Object pk) {
        return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pk))});
    }

    protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
        return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
    }

    protected void showTipsUpdateTemplate() {
    }

    protected void dealSpreadManagerForWp() {
    };

    protected void loadReport() {
        try {
            // The loading mask is hidden in finally, so it clears even when loading throws.
            getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            initPageViewPanel();
            clearOutdatedProps();

            bindCtrlMapping();   // 控件绑定
            // initPage runs with the isinitPage thread flag set, and the flag is removed right
            // after it returns.
            ThreadCache.put("isinitPage", true);
            initPage();
            ThreadCache.remove("isinitPage");

            Map<String, Object> spreadStyle = reloadReportSchema();  // 底稿&报表样式转换

            if (isWorkPaperTemplate()) {  // 底稿特殊处理
                dealSpreadManagerForWp();
            }

            if (isReportStyleShow()) {  // 按钮状态
                initBtnState();
                if (!noEntity()) {
                    if(!isView() || isCsl()){
                        // 报表-前置规则
                        execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
                    }
                    intWeaveInfo();
                    autoCalculate();
                    refreshReport();

                    // 处理数据单位
                    if(getReportUnitInfo() != 0){
                        changeDataUnitDisplay();
                    }

                    // 调整模板格式
                    if (spreadStyle == null) {
                        afterLoadReport4WorkPaper();
                        updateClientSpreadValues();
                    }

                    setSaveBtnEnabe();
                    // 调整模板格式
                    callBackControlSpreadStyle(spreadStyle);
                    if (spreadStyle != null) {
                        updateClientSpreadValues(spreadStyle);
                    }
                } else {
                    // Without an entity, no rules, calculation or refresh run, and the sheet is
                    // only locked.
                    SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                }
            }

            afterLoadReport();
            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", getTemplateModel().getName());

        } catch (KDBizException ex) {
            // The KDBizException is logged and rethrown with its message only. Other exception
            // types pass through unlogged.
            log.info(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        } finally {
            getView().hideLoading();
        }
    }

    protected boolean isBase64Model(){
        String spreadStr = getCurrentTabModel().getSpreadJson();
        // Requires the current tab's spread JSON to be non-null; the model counts as base64 only
        // by this prefix.
        return spreadStr.startsWith("base64");
    }

    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), "report");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);//启用复制粘贴

        if(!isWorkPaperTemplate() && !isFromQuery()){
            invoker.addContextMenuItem("clearCellFormula", ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        }

        boolean isLockFormula = this.checkOperationPermission("bcm_report_list", "3CYAFQ517TOG"); // 公式取数锁定

        // Lock and unlock items appear only when the page has no locksheet flag and the user holds
        // the lock permission. The separator depends on the flag alone.
        if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && isLockFormula) {
            invoker.addContextMenuItem("lockCalculate", ResManager.loadKDString("公式取数锁定","AbstractMultiReportPlugin_245","fi-bcm-formplugin",new Object[0]), new String[]{"viewport"});
        }

        if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null) {
            if(isLockFormula){
                invoker.addContextMenuItem("unLockCalculate", ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
            invoker.addContextMenuSeparator();
        }

        // 添加特定的右键
        addSpecialMeniItems1(invoker);

        // 模板按维度保存时才显示以下右键菜单项
        if (getTemplateModel().isSaveByDim()) {
            // 计算权限判定
            if (this.checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae") && !isView()) {
                invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }

            if (!isWorkPaperTemplate() && !isFromQuery()) {
                invoker.addContextMenuItem("compareverdata", ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }

            List<Map<String, Object>> lindAndFromMenuItems = new ArrayList(16);
            if (!isNewTab()) {
                SpreadEasyInvoker.addContextSubMenuItem("linkData", ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                // 底稿式追溯 只增加到报表中
                if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM054.getNumber()) && !(getView().toString().contains("bcm_workpaper"))) {
                    SpreadEasyInvoker.addContextSubMenuItem("newLinkData", ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                }
                if (!ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
                    SpreadEasyInvoker.addContextSubMenuItem("linkExtData", ResManager.loadKDString("联查拓展数据", "AbstractMultiReportPlugin_223", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                }
                SpreadEasyInvoker.addContextSubMenuItem("linkDataSource", ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
            }

            // The trace menu is added only if at least one sub-item qualified, so a new tab gets
            // no empty parent item.
            if (lindAndFromMenuItems.size() > 0) {
                // 联查追溯
                invoker.addContextMenuItemAndSubMenu("linkAndForm", ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
            }

            List<Map<String, Object>> subMenuItems = new ArrayList(16);
            // The analysis sub-items need the CMAna feature to be absent from the blacklist and an
            // order list on the invoker. Even then the submenu is attached only outside a new tab.
            if (!BlackListUtils.hasFeatureInCm("CMAna") && invoker.getOrderlist() != null) {
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentYearByPeriod", ResManager.loadKDString("本组织本年各期数", "AbstractMultiReportPlugin_26", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentPeriodByYear", ResManager.loadKDString("本组织各年本期数", "AbstractMultiReportPlugin_27", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentOrgByYearPeriod", ResManager.loadKDString("本组织各年各期数", "AbstractMultiReportPlugin_220", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentYearByPeriod", ResManager.loadKDString("各组织本年各期数", "AbstractMultiReportPlugin_28", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentPeriodByYear", ResManager.loadKDString("各组织各年本期数", "AbstractMultiReportPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgYearPeriod", ResManager.loadKDString("各组织各年各期数", "AbstractMultiReportPlugin_221", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgCurrentYearCurrentPeriod", ResManager.loadKDString("各组织本年本期数", "AbstractMultiReportPlugin_224", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                // 快捷多维分析
                if (!isNewTab()) {
                    invoker.addContextMenuItemAndSubMenu("orgYPItems", ResManager.loadKDString("快捷多维查询分析", "AbstractMultiReportPlugin_225", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                }
            }
            invoker.addContextMenuSeparator();
            // 合并相关右键
            if (ConfigServiceHelper.isHwApp() && this.checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF") && !this.isRPT()) {
                invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
            invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            // 单元格历史数据跟踪
            if (!isNewTab() && !isWorkPaperTemplate()) {
                invoker.addContextMenuItem("cellHistoryDataTrace", ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
        }

        // 添加特定的右键
        addSpecialMeniItems2(invoker);

        // 公式右键隐藏
        hideContextMenuItem();
    }


}
