/*
 * Runs the editing page for an inner-trade offset paper template. It loads the template model from
 * a saved record or from custom parameters, and shows it in a spreadsheet control with two tab
 * pages: the style sheet and the dimension-and-member view. A page-scoped mutex, requested on
 * creation and released in pageRelease, decides whether the buttons and sheet are locked for
 * viewing only. Spreadsheet events keep the one-row field area (areaPoint, in "start:end" form
 * such as "C3:F3") and the template's field entries in step with cell edits, column or row changes
 * and F7 choices. Child forms return their results through closedCallBack, which folds them into
 * the cached model and sets the modified flags. Saving asks the client for its spread JSON, which
 * comes back by method name to actionSave.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.handle.PaperViewSwitchers;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 内部交易抵销模板编辑界面插件
 */
public class InnerTradeTemplatePlugin extends AbstractPaperTemplate{
    /**
     * 切换视图用标识
     */
    private static final String TAB_VIEW = "tabview";
    /**
     * 底稿表样标识
     */
    private static final String TAB_VIEW_STYLE = "tab_style";
    /**
     * 维度及成员标识
     */
    private static final String TAB_VIEW_FIELD = "tab_field";
    /**
     * 互斥锁缓存
     */
    private static final String PAGE_CACHE_OLD_MUTEX_KEY = "page_cache_oldMutexKey";
    /**
     * Page cache flag set to "true" when another user holds the mutex; mutexControl reads it with
     * PAGE_CACHE_OLD_MUTEX_KEY so that the lock is requested at most once per page.
     */
    private static final String PAGE_CACHE_LOCKED = "page_cache_locked";
    /**
     * Page cache flag for unsaved changes; refresh, close and entry settings check it, and a
     * successful save or a confirmed refresh clears it.
     */
    private static final String IS_MODIFY = "is_modify";
    /**
     * Second page cache flag; when true at save time, the sheet gets an "intr_show_tip_date"
     * stamp. Style edits, field formula changes, reconciliation formula changes and cell formulas
     * set it, but base info and description returns do not.
     */
    private static final String IS_SHOW_TIP_MODIFY = "is_show_tip_modify";
    /**
     * 公式窗口限定模板数据公式
     */
    private static final String[] formulaNumbers = new String[]{"newrptinfo"};
    /**
     * Formula number registered into the spread client by registerFormula; it has the same value
     * as the only element of formulaNumbers.
     */
    private static final String NEW_RPT_INFO = "newrptinfo";
    /**
     * Key of a serialized scene map, both as a custom parameter and in the base info return map;
     * its "items" list must be non-empty before saving.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";


    /**
     * 是否存在相关报表 #cache
     */
    public static final String INTR_TEMPLATE_REPORT = "intr_template_report";


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Listens for toolbar clicks, top tab selection and spreadsheet events; the TAB_VIEW control
     * must exist when this runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        Tab topTab = this.getControl(TAB_VIEW);
        topTab.addTabSelectListener(this::topTabSelected);
        this.initSpreadListener();
    }

    /**
     * Formulas are registered and the model is loaded before the tabs are built and the style view
     * is drawn. mutexControl comes after loadData because its lock key uses the loaded template
     * id. The modified flag is reset last so that the first drawing does not count as an edit. The
     * "read" custom parameter only disables the save button and shows a tip.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //加载简单的前端表样以及函数
        this.registerFormula();
        this.loadData();
        this.buildTabView();
        new PaperViewSwitchers().switchView(TAB_VIEW_STYLE,this,SPREAD_KEY, false);
        this.mutexControl();
        this.setModified(false);
        // Hides context menu items that depend on whether reports already exist for this template.
        hanldMenuItem();
        if(this.getFormCustomParam("read") != null){
            this.getView().showTipNotification(ResManager.loadKDString("当前模板只有查询权限，无法编辑保存。","InnerTradeTemplatePlugin_19","fi-bcm-formplugin"));
            this.getView().setEnable(Boolean.FALSE,"btn_save");
        }
    }


    /**
     * Configures the spreadsheet's context menu and toolbar. Row insert and delete items are
     * hidden on every call. Column insert and delete items are hidden only when an inner-trade
     * report already uses this template. For example, a template with a report keeps its column
     * count fixed, while a new template can still gain or lose columns. Four toolbar groups are
     * always locked.
     */
    protected void hanldMenuItem() {
        boolean isHaveReport = this.checkIsExistReportRecordByTemplateId(this.getTemplateModel().getId());
        // Un-hides everything first, so that the list below is applied to a menu with no leftover
        // hidden items from an earlier call.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREAD_KEY, MapInitHelper.ofMap("isHide", false));
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        /*
         * 隐藏行/列相关的右键菜单项
         */
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport
        ));//删除列
        // Row deletion is always hidden, unlike column deletion above, which follows isHaveReport.
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//删除行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport
        ));//插入列
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//插入行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport
        ));//插入多列
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//插入多行
        // Items inside the insert sub-menu are addressed by the group NAME together with a SUBMENU
        // entry.
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//往上插入一行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                SpreadProperties.HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//往下插入一行
        //行头中的插入行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//往上插入一行
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
                SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true
        ));//往下插入一行
        // Sends every hide instruction in one client call.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        //锁定若干个
        invoker.lockAllToolbarItems(true
                , SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol //删除行列
                , SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol //插入行列
                , SpreadProperties.ToolbarItemNamesEnum.LockCells //锁定单元格
                , SpreadProperties.ToolbarItemNamesEnum.DataValidation //数据验证
        );
        invoker.startToInvoke();
    }

    /**
     * Opens the inner-trade template report record list in a new main tab, under the parent view's
     * page, passing the model id and the given template ids.
     */
    private void showTmplReportView(Set<Long> tmplIds) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportrecord");
        param.setParentPageId(getView().getParentView().getPageId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        param.setCustomParam("tmplIds", tmplIds);
        param.setCaption(ResManager.loadKDString("内部交易模板编制记录","PaperTemplateListPlugin_27","fi-bcm-formplugin"));
        getView().showForm(param);
    }

    /**
     * 表样对象获取
     */
    private void loadData() {
        // Both in-memory references are dropped first, so that a refresh does not keep objects
        // from the previous load.
        this.spread = null;
        this.template = null;
        // An existing template is found by "template_id" first and by "id" second, and the value
        // is cast to Long. When neither key holds a valid long, a new model is assembled from the
        // custom parameters.
        if (LongUtil.isvalidLong(getFormCustomParam("template_id"))
                || LongUtil.isvalidLong(getFormCustomParam("id"))) {
            Long templateId = Objects.nonNull(getFormCustomParam("template_id")) ? (Long) getFormCustomParam("template_id") : (Long) getFormCustomParam("id");
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
            InnerTradeTemplateModel templateModel = this.constructTemplateModel(template);
            this.cacheTemplateModel(templateModel);
        } else {
            this.buildFromCusParameter();
        }
        // Removes the cached spread model, so that the sheet from an earlier load is not reused
        // with the newly cached template.
        getPageCache().remove("KEY_SPREAD_MODEL");
    }

    /**
     * 加载下 templateDy到Java对象
     *
     * @param dyna
     * @return
     */
    private InnerTradeTemplateModel constructTemplateModel(DynamicObject dyna) {
        // Copies the record's fields into a fresh model; the caller caches it.
        InnerTradeTemplateModel template = new InnerTradeTemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * 搭建报表切换视图
     */
    private void buildTabView() {
        // Creates the tab control at runtime with two pages and sends its metadata to the client.
        // The page keys are the values compared by PaperViewSwitchers, isIncludeViewsOnCurrView
        // and the save handlers, so they must stay in step with TAB_VIEW_STYLE and TAB_VIEW_FIELD.
        TabAp tabap = new TabAp();
        tabap.setKey(TAB_VIEW);
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair(TAB_VIEW_STYLE, ResManager.loadKDString("底稿表样","InnerTradeTemplatePlugin_1","fi-bcm-formplugin"));
        tabs.addPair(TAB_VIEW_FIELD, ResManager.loadKDString("维度及成员","InnerTradeTemplatePlugin_2","fi-bcm-formplugin"));
        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey(p.p1);
            page.setName(new LocaleString(p.p2));
            tabap.getItems().add(page);
        });
        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata(TAB_VIEW, features);
    }

    /**
     * When global parameter "P001" is false, "P001" is stored as the mutex holder, so the branch
     * below treats the page as holding the lock without requesting one. Otherwise the first call
     * requests the lock. Later calls reuse the cached outcome: a stored holder means success, and
     * a stored "locked" flag alone means failure. On failure the buttons are disabled, the whole
     * spreadsheet toolbar is locked and every cell is locked, leaving a view-only page.
     */
    private void mutexControl() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            this.getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, "P001");
        }
        boolean success;
        String locked = this.getPageCache().get(PAGE_CACHE_LOCKED);
        String mutexKey = this.getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            // Reached on a repeat call: success depends only on whether a holder was recorded
            // earlier.
            success = mutexKey != null;
        }
        if (!success) {
            //工具栏全部锁住
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), SPREAD_KEY, true);
            //表样全部锁住
            this.lockSheet();
        }
    }

    /**
     * The lock key joins a fixed prefix with the template id, so every page opened on the same
     * template competes for one lock. On failure the page is flagged locked, and the holder's user
     * name is shown for 3000 ms when lock information is available. On success this page's id is
     * stored as the holder, so that pageRelease releases the lock later.
     */
    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改","InnerTradeTemplatePlugin_3","fi-bcm-formplugin");
        String mutexKey = "MutexLock_PaperTemplate_" + this.getTemplateModel().getId();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!mutex) {
            this.getPageCache().put(PAGE_CACHE_LOCKED, "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看","InnerTradeTemplatePlugin_4","fi-bcm-formplugin"), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                this.getView().showTipNotification(tips, 3000);
            }
        } else {
            this.getPageCache().put(PAGE_CACHE_OLD_MUTEX_KEY, this.getView().getPageId());
        }
        return mutex;
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the lock only when this page recorded a holder.
        releaseOldMutexLock();
    }

    /**
     * Rebuilds the same key, entity and operation text as requestMutex; release uses the same
     * three values as the request.
     */
    private void releaseOldMutexLock() {
        String mutexHolder = this.getPageCache().get(PAGE_CACHE_OLD_MUTEX_KEY);
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改","InnerTradeTemplatePlugin_3","fi-bcm-formplugin");
            String mutexKey = "MutexLock_PaperTemplate_" + this.getTemplateModel().getId();
            MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
        }
    }

    /**
     * Locks the block from cell (0,0) spanning the sheet's maximum row and column counts, which
     * covers the whole sheet.
     */
    private void lockSheet() {
        Sheet sheet = this.getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), SPREAD_KEY).lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    /**
     * Sets the enable state of the listed buttons together; false makes the page read-only for
     * every editing button.
     */
    private void lockToolbar(boolean isLock) {
        this.getView().setEnable(isLock
                , "btn_save"
                , "btn_baseinfo"
                , "btn_explain"
                , "btn_filed_area"
                , "btn_formula_setting"
                , "btn_entryset"
                , "btn_check_setting"
                , "btn_dim_scope"
        );
    }

    @Override
    public void pushCache() {
        this.forcePushCache();
    }

    /**
     * Reads the page cache key through getCurrentViewTabKey, which still names the tab being left.
     * Leaving the style tab first asks the client for its spread JSON; the reply reaches
     * syncStyle2Model, which stores the JSON and then draws the newly active tab. Leaving the
     * field tab switches directly to the selected tab. If beforeItemClick set "dosave", the save
     * round trip starts once the style view is back, and the flag is removed in that branch.
     */
    private void topTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (TAB_VIEW_STYLE.equals(this.getCurrentViewTabKey())) {
            this.getSpreadModel();
            Map<String,String> params = new HashMap<>();
            // "invokemethod" names the public method that receives the returned JSON, so
            // syncStyle2Model must keep that name and a single String parameter.
            params.put("callback","invokeAction");
            params.put("invokemethod","syncStyle2Model");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY,params);
        } else {
            new PaperViewSwitchers().switchView(tabKey,this,SPREAD_KEY, false);
            if(this.isTrueFlagInCache("dosave")){
                this.invokeSaveEvent();
            }
            this.getPageCache().remove("dosave");
        }
    }

    /**
     * Receives the client's spread JSON after a tab change, stores it on the template model and
     * caches it, then draws whichever tab is active now, so that the other view starts from the
     * latest styles.
     */
    public void syncStyle2Model(String spreadJson){
        this.getTemplateModel().setSpreadJson(spreadJson);//更新了样式
        this.cacheTemplateModel();
        Tab reportTab = this.getControl(TAB_VIEW);
        new PaperViewSwitchers().switchView(reportTab.getCurrentTab(),this,SPREAD_KEY, false);
    }

    private void initSpreadListener() {
        //1.监听表样变化
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
            //更新模型
            Cell cell = (Cell) e.getSource();
            // Only edits made on the style tab touch the model here.
            if (this.isIncludeViewsOnCurrView(TAB_VIEW_STYLE)) {
                // A cell emptied by the user also loses its formula, so the model keeps no formula
                // behind an empty value.
                if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                    cell.setFormula(null);//清除公式
                }
                this.setModified(true);
                this.setShowTipModified(true);
            }
        });
        //2.监听区域变化
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, (e) -> {
            if (this.isIncludeViewsOnCurrView(TAB_VIEW_FIELD)) {
                SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
                List<LinkedHashMap<String, Object>> values = data.getValues();
                // The merge function keeps the last field when two share a name, which avoids the
                // duplicate-key exception from toMap.
                Map<String, IntrField> fieldNameMap = ExtDimHelper.getTmpFieldInludeBuySelll(getTemplateModel().getMergeNode()).stream().collect(Collectors.toMap(IntrField::getName, v -> v,(e1,e2)->e2));
                Cell cell;
                for (LinkedHashMap<String, Object> map : values) {
                    Object v = map.get("v");
                    // The casts require the client to post "r" and "c" as Integer objects.
                    cell = this.getEffectiveSheet().getCell((int) map.get("r"), (int) map.get("c"));
                    if (v != null) {
                        IntrField fieldDy = fieldNameMap.get(v.toString());
                        if (fieldDy != null) {
                            // Old user objects are cleared first, so that no ref data from a
                            // previously chosen field is left on the cell.
                            cell.clearAllUserObject();
                            cell.setValue(fieldDy.getName());
                            cell.setUserObject("fieldId", fieldDy.getExtFieldRefId());
                            cell.setUserObject("fieldType", fieldDy.getExtFieldRefType());
                            cell.setUserObject("number", fieldDy.getNumber());
                            cell.setUserObject("name", fieldDy.getName());
                        }
                    } else {
                        cell.setValue(null);
                        cell.clearAllUserObject();
                    }
                }
                this.setModified(true);
                this.updateTemplateModelField();
            }
        });
        // Column and row changes are vetted before they run; after they run, the operation is
        // forwarded to the client and the field area is shifted.
        this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        // Pasting copied cells is forwarded like an insert, and it also goes through
        // syncFieldArea.
        this.registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }

    /**
     * Writes the model's current value of every posted cell back to the client in one batch, which
     * replaces the client's values for those cells. An empty or null post returns at once.
     */
    private void reSetValue(NotifyEvent e) {
        List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getParam()).getValues();
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        Sheet oldSheet = this.getEffectiveSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        for (LinkedHashMap<String, Object> value : values) {
            // Coordinates are parsed from their string form, so the client may send either numbers
            // or strings here.
            int row = Integer.parseInt(value.get("r").toString());
            int col = Integer.parseInt(value.get("c").toString());
            invoker.updataValue(row, col, oldSheet.getCell(row, col).getValue());
        }
        invoker.startToInvoke();
    }

    /**
     * Returns true when the tab control's active tab equals any of the given keys, and false when
     * no keys are given. It reads the control itself, not the page cache key used by
     * getCurrentViewTabKey.
     */
    private boolean isIncludeViewsOnCurrView(String... views) {
        Tab tab = this.getControl(TAB_VIEW);
        String currView = tab.getCurrentTab();
        for (String view : views) {
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads "tab_current_key" from the page cache. During a switch this can differ from the
     * control's active tab, and topTabSelected relies on that difference to know which view is
     * being left.
     */
    private String getCurrentViewTabKey() {
        return this.getPageCache().get("tab_current_key");
    }

    /**
     * Fills a new template model from the form's custom parameters; each value is applied only
     * when present. A valid model id is also put into the page cache. A catalog id loads the
     * catalog's name and long number, and the template type is taken from that long number. The
     * scene and effective data arrive as serialized strings and are deserialized into maps. The
     * model is cached at the end.
     */
    private void buildFromCusParameter() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        Object name = this.getView().getFormShowParameter().getCustomParam("mutiname");
        String number = (String)this.getView().getFormShowParameter().getCustomParam("number");
        String usage = (String)this.getView().getFormShowParameter().getCustomParam("usage");
        String tmplScene = (String)this.getView().getFormShowParameter().getCustomParam(TMPL_SCENE_CACHE);
        String effectiveText = (String)this.getView().getFormShowParameter().getCustomParam("effectivetext");
        String effectiveDataStr = (String)this.getView().getFormShowParameter().getCustomParam("effectivedata");
        if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            templateModel.setModelId(modelId);
            getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
        }
        if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("templatecatalog"))) {
            Long catalogId = (Long) this.getView().getFormShowParameter().getCustomParam("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            // The query result is used without a null check, so the catalog id must refer to an
            // existing catalog.
            DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }
        if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("permclass"))) {
            Long permClassId = (Long) this.getView().getFormShowParameter().getCustomParam("permclass");
            templateModel.setPermClass(permClassId);
        }
        if (Objects.nonNull(name)) {
            templateModel.setName(name);
        }
        if (Objects.nonNull(number)) {
            templateModel.setNumber(number);
        }
        if (Objects.nonNull(usage)) {
            templateModel.setUsage(usage);
        }
        if (Objects.nonNull(tmplScene)) {
            templateModel.setTmplScene((Map) deSerializedBytes(tmplScene));
        }
        if (Objects.nonNull(effectiveText)) {
            templateModel.setEffectivetext(effectiveText);
        }
        // A blank string is treated like a missing one, so no empty map is deserialized.
        if (!StringUtils.isBlank(effectiveDataStr)) {
            templateModel.setEffectivedata((Map) ObjectSerialUtil.deSerializedBytes(effectiveDataStr));
        }
        cacheTemplateModel(templateModel);
    }

    /**
     * Saving only runs from the style tab (see handleSaveEvent). When save is clicked on another
     * tab, the style tab is activated here and "dosave" is set, so that topTabSelected starts the
     * save once the style view is drawn again.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(itemKey.equals("btn_save")){
            if(!TAB_VIEW_STYLE.equals(this.getCurrentViewTabKey())){
                Tab tab = this.getControl(TAB_VIEW);
                tab.activeTab(TAB_VIEW_STYLE);
                this.cacheTrueOrFalseFlag("dosave",true);
            }
        }
    }

    /**
     * Dispatches toolbar buttons. Refresh and close go through checkIsModified: with unsaved
     * changes a Yes/No prompt is shown, and confirmCallBack completes the action on Yes. Without
     * changes, close closes at once and refresh returns without reloading.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_filed_area" :
                if (this.checkIsExistExtDimension(getModelId(),true)) {
                    this.openFormPage("bcm_papertpl_datamodel");
                }
                break;
            case "btn_formula_setting" :
                this.openFormPage("bcm_papertpl_fieldlist");
                break;
            case "btn_check_setting" :
                this.openFormPage("bcm_mffunctionset");
                break;
            case "btn_dim_scope":
                this.openFormPage("bcm_intrdimfieldscope");
                break;
            case "btn_explain":
                this.openFormPage("explain_setting");
                break;
            case "btn_baseinfo":
                this.openFormPage("baseinfo_setting");
                break;
            case "btn_save" :
                // Checks the template list's modify operation before the save handler runs.
                this.checkPerm("btn_modify","bcm_papertemplatelist");
                this.handleSaveEvent();
                break;
            case "btn_entryset" :
                openAdjSettingListPage();
                break;
            case "btn_refresh":
                this.checkIsModified(key);
                break;
            case "btn_close":
                // A true result means a confirmation is pending, so the page must stay open until
                // the user answers.
                if(this.checkIsModified(key)){
                    break;
                }
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 校验当前用户是否有模板修改权限
     */
    public boolean checkPermModify() {
        String opkey = "btn_modify";
        String entityId = "bcm_papertemplatelist";
        Map<String, Map<String, String>> permitem =BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = permitem.get(entityId);
        if(map==null||map.get(opkey)==null) return true;
        String[] perm = map.get(opkey).split("@");
        if(perm.length<2) return true;
        String bizAppId = getBizAppId();
        if(ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) bizAppId = ApplicationTypeEnum.EB.appnum;
        int is = BcmBasePluginUtil
                .checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0],
                        perm[1]);
        if(is == 0){
            if(MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                return true;
            }
            return false;
        }else{
            return true;
        }
    }

    /**
     * Acts only when the user answers Yes; other answers leave the page unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if ("reset_filed_area".equals(callBackId)) {
                // Removes the old area at its stored start and end, clears areaPoint and caches
                // both models before redrawing. This order lets the redraw and the reopened data
                // model form see no area. The area point must be in "start:end" form; for example,
                // "C3:F3" removes the area from C3 to F3.
                String areaPoint = this.getTemplateModel().getAreaPoint();
                String[] point = areaPoint.split(":");
                this.getSpreadModel().getAreaManager().removeArea(new PositionInfo(point[0], point[1]));
                this.getTemplateModel().setAreaPoint(null);
                this.cacheTemplateModel();
                this.cacheSpreadModel();
                new PaperViewSwitchers().switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                this.openFormPage("bcm_papertpl_datamodel");
            } else if ("btn_refresh".equals(callBackId)) {
                // Reloads from the saved record or the original parameters, which drops every
                // cached edit. The modified flag is cleared only after the redraw.
                this.loadData();
                new PaperViewSwitchers().switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                this.setModified(false);
            } else if ("btn_close".equals(callBackId)) {
                this.getView().close();
            }
        }
    }

    /**
     * Returns the part of the selection rectangle before ":", so "B2:D5" gives "B2"; a rectangle
     * without ":" comes back whole.
     */
    private String getCurrentSelectAreaPointStart() {
        String selectorRect = this.getSelectorRect();
        return selectorRect.split(":")[0];
    }

    /**
     * 分录设置
     */
    private void openAdjSettingListPage() {
        if (this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已修改，请先保存后再打开分录设置。","InnerTradeTemplatePlugin_11","fi-bcm-formplugin"));
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        if(!QueryServiceHelper.exists("bcm_papertemplate",templateModel.getId())){
            this.getView().showErrorNotification(ResManager.loadKDString("模板未保存或已被删除，请先检查内部交易抵销模板。","InnerTradeTemplatePlugin_37","fi-bcm-formplugin"));
            return;
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        // For example, page id "p" and template id 7 give "p7", one entry-settings tab per editor
        // page and template.
        String pageId = this.getView().getPageId() + templateModel.getId();
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            // Falls back to this view when there is no main view, so that sendFormAction below
            // always has a target.
            mainPageView = mainPageView == null ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjsettinglist");
            param.setPageId(pageId);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
            param.setCustomParam("templateid", templateModel.getId() + "");
            param.setCustomParam("templatenumber", templateModel.getNumber());
            // Here read-only depends only on permission and the "read" parameter; existing reports
            // do not make entry settings read-only.
            if(!this.checkPermModify() || this.getFormCustomParam("read")!=null){
                param.setCustomParam("noModify", "true");
            }
            param.setCaption(ResManager.loadKDString("分录设置","InnerTradeTemplatePlugin_5","fi-bcm-formplugin"));
            if (parentView == null) {
                this.getView().showForm(param);
                this.getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 打开单据
     *
     * @param formName
     */
    private void openFormPage(String formName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        switch (formName) {
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = new HashMap<>();
                dataModelInfo.put("usage", templateModel.getUsage());
                dataModelInfo.put("group", templateModel.getGroup());
                dataModelInfo.put("mergenode", templateModel.getMergeNode());
                dataModelInfo.put("seller", templateModel.getSeller());
                dataModelInfo.put("purchaser", templateModel.getPurchaser());
                dataModelInfo.put("newAreaPointStart", this.getCurrentSelectAreaPointStart());
                // A template without an area sends "" as the old start; otherwise it sends the
                // part of the old area point before ":".
                dataModelInfo.put("oldAreaPointStart", templateModel.getAreaPoint() == null ? "" : templateModel.getAreaPoint().split(":")[0]);
                dataModelInfo.put("KEY_MODEL_ID", this.getModelId());
                formShowParameter.setCustomParams(dataModelInfo);
                formShowParameter.setFormId(formName);
                formShowParameter.setCaption(ResManager.loadKDString("数据模型设置","InnerTradeTemplatePlugin_8","fi-bcm-formplugin"));
                break;
            case "explain_setting"://编制说明
                Map<String, Object> params = this.buildBaseParams(templateModel);
                if(Objects.nonNull(templateModel.getDescription())){
                    // The description is sent serialized here; buildBaseParams also puts the plain
                    // text under the same key, and this line overwrites it.
                    params.put("description",ObjectSerialUtil.toByteSerialized(templateModel.getDescription()));
                }
                params.put("explain","isexplain");
                formShowParameter.setCustomParams(params);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明","InnerTradeTemplatePlugin_7","fi-bcm-formplugin"));
                break;
            case "baseinfo_setting"://基本信息
                Map<String, Object> rawParams = this.buildBaseParams(templateModel);
                if (templateModel.getEffectivedata() != null) {
                    rawParams.put("effectivedata", JSON.toJSONString(templateModel.getEffectivedata()));
                    rawParams.put("effectivetext", templateModel.getEffectivetext());
                }
                formShowParameter.setCustomParams(rawParams);
                // Looks for another template (a different id) in the same group; "exist" is true
                // only when none is found, meaning this template is the group's only version.
                QFilter filter2 = new QFilter("id","!=",templateModel.getId());
                QFilter filter = new QFilter("group","=", templateModel.getGroup());
                QFilter[] filters = new QFilter[]{filter2,filter};
                boolean flag = QueryServiceHelper.exists("bcm_papertemplate",filters);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息","InnerTradeTemplatePlugin_35","fi-bcm-formplugin"));
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCustomParam("tmplscene", toByteSerialized(templateModel.getTmplScene()));
                break;
            case "bcm_papertpl_fieldlist":
                // A null or zero merge node means no extension data area has been chosen yet.
                if(Objects.isNull(templateModel.getMergeNode()) || templateModel.getMergeNode() == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。","InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                formShowParameter.setFormId(formName);
                formShowParameter.setRootPageId(this.getView().getPageId());
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCaption(ResManager.loadKDString("拓展数据公式设置","InnerTradeTemplatePlugin_6","fi-bcm-formplugin"));
                formShowParameter.setCustomParam("templateid", templateModel.getId());

                // The model's field list is pruned by removeSellerAndBueyerField before it is
                // serialized, so the child receives the pruned list, and the cached model is
                // pruned too.
                templateModel.removeSellerAndBueyerField();
                List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
                formShowParameter.setCustomParam("paperTemplateField", ObjectSerialUtil.toByteSerialized(paperTemplateField));
                formShowParameter.setCustomParam("seller", templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                formShowParameter.setCustomParam("usage", templateModel.getUsage());
                CloseCallBack callBack = new CloseCallBack(this,"bcm_papertpl_fieldlist");
                formShowParameter.setCloseCallBack(callBack);
                break;
            case "bcm_mffunctionset":
                // Reconciliation settings need both the seller and the purchaser; either one null
                // or 0 stops here.
                if(Objects.isNull(templateModel.getSeller()) || Objects.isNull(templateModel.getPurchaser())
                        || templateModel.getSeller() == 0L || templateModel.getPurchaser() == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。","InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                if(StringUtils.isNotEmpty(templateModel.getMfFormula())){
                    formShowParameter.setCustomParam("formula",templateModel.getMfFormula());
                }
                formShowParameter.setCustomParam("seller",templateModel.getSeller());
                formShowParameter.setCustomParam("purchaser",templateModel.getPurchaser());
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                formShowParameter.setFormId(formName);
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"bcm_mffunctionset"));
                break;
            case "bcm_intrdimfieldscope":
                if(Objects.isNull(templateModel.getMergeNode()) || templateModel.getMergeNode() == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。","InnerTradeTemplatePlugin_17", "fi-bcm-formplugin"));
                    return;
                }
                formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                formShowParameter.setCustomParam("templateid", templateModel.getId());
                formShowParameter.setCustomParam("model",this.getModelId());
                List<PaperTemplateFieldEntry> fields = templateModel.getPaperTemplateField();
                if(CollectionUtils.isNotEmpty(fields)){
                    // Only non-zero dimension field ref ids and extension field ids are sent, each
                    // collected into a set, so duplicates are dropped.
                    formShowParameter.setCustomParam("fieldRefIds", ObjectSerialUtil.toByteSerialized(fields.stream().map(PaperTemplateFieldEntry::getDimModelField).filter(id -> LongUtil.toLong(id) != 0L).collect(Collectors.toSet())));
                    formShowParameter.setCustomParam("extfieldIds", ObjectSerialUtil.toByteSerialized(fields.stream().map(PaperTemplateFieldEntry::getExtModelField).filter(id -> LongUtil.toLong(id) != 0L).collect(Collectors.toSet())));
                }
                // Join field dimensions are always sent, even as an empty set.
                formShowParameter.setCustomParam("joinFieldDimensionIds",ObjectSerialUtil.toByteSerialized(this.getJoinFieldDimensionIds(templateModel)));
                if(CollectionUtils.isNotEmpty(templateModel.getPaperTemplateDimFieldScopeEntry())) {
                    formShowParameter.setCustomParam("paperTemplateDimFieldScope", ObjectSerialUtil.toByteSerialized(templateModel.getPaperTemplateDimFieldScopeEntry()));
                }
                formShowParameter.setFormId(formName);
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"bcm_intrdimfieldscope"));
                break;
            default:
                break;
        }
        if(!this.checkPermModify() || this.checkIsExistReportRecordByTemplateId(templateModel.getId()) || this.getFormCustomParam("read")!=null){
            formShowParameter.setCustomParam("noModify", "true");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, formName);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the parameters shared by the explain and base info forms. The id and group are
     * added only when they are valid longs, and the description only when it is not empty.
     * getTemplateCatalog() must be non-null, or this throws.
     */
    private Map<String, Object> buildBaseParams(CommonPaperTemplateModel templateModel) {
        Map<String, Object> params = new HashMap<>(6);
        params.put("name", templateModel.getMultilingualName());
        params.put("number", templateModel.getNumber());
        params.put("KEY_MODEL_ID", templateModel.getModelId());
        params.put("permclass", templateModel.getPermClass());
        params.put("templatecatalog", templateModel.getTemplateCatalog().getId());
        params.put("usage", templateModel.getUsage());
        if (LongUtil.isvalidLong(templateModel.getId())) {
            params.put("id", templateModel.getId());
        }
        if (LongUtil.isvalidLong(templateModel.getGroup())) {
            params.put("group", templateModel.getGroup());
        }
        if (StringUtils.isNotEmpty(templateModel.getDescription())) {
            params.put("description", templateModel.getDescription());
        }
        return params;
    }

    /**
     * Returns without changes when the child form gives back null. Each action folds its result
     * into the model. The local flags are ORed with the cached ones at the end, so a return with
     * no change never clears an earlier edit. The page cache is always force-pushed after a
     * non-null return.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        boolean isModify = false;
        boolean isShowTipModify = false;
        switch (action) {
            case "bcm_papertpl_fieldlist":
                // Changes are found by comparing the serialized old and new field lists, ignoring
                // case; equal serializations leave both flags as they were.
                Map<String, Object> data = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) data.get("formula");
                isShowTipModify = !ObjectSerialUtil.toByteSerialized(fieldList).equalsIgnoreCase(ObjectSerialUtil.toByteSerialized(templateModel.getPaperTemplateField()));
                isModify = isShowTipModify;
                templateModel.setPaperTemplateField(fieldList);
                this.cacheTemplateModel(templateModel);
                break;
            case "explain_setting":
                this.fillBackDescInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "baseinfo_setting":
                this.fillBackBaseInfo((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                // checkGroup can throw before anything changes. The reconciliation formula check
                // must compare the old seller and purchaser before the setters below overwrite
                // them. The area is then recomputed from the new merge node, and the field view is
                // redrawn with the new area.
                Long newSeller = (Long) dataModelInfo.get("seller");
                Long newPurchaser = (Long) dataModelInfo.get("purchaser");
                Long newMergeNode = (Long) dataModelInfo.get("mergenode");
                String newAreaPointStart = (String) dataModelInfo.get("newAreaPointStart");
                this.checkGroup(templateModel, newMergeNode);
                this.clearMfFormula(templateModel, newSeller, newPurchaser);
                templateModel.setSeller(newSeller);
                templateModel.setPurchaser(newPurchaser);
                templateModel.setMergeNode(newMergeNode);
                this.setFiledArea(templateModel, newAreaPointStart);
                new PaperViewSwitchers().switchView(TAB_VIEW_FIELD, this, SPREAD_KEY, true);
                isModify = true;
                break;
            case "spread_field_f7":
                this.handleReturnF7DataToCell(returnData);
                isModify = true;
                break;
            case "bcm_mffunctionset":
                isShowTipModify = handleReturnMfFormula(returnData, templateModel);
                isModify = isShowTipModify;
                break;
            case "selectFormula":
            case "setFormula":
                String formulaStr = returnData.toString();
                // A formula that mentions "template.data" is refused with a tip; the method
                // returns before any flag changes or cache push.
                if(formulaStr.contains("template.data")){
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持金额单位设置。", "InnerTradeTemplatePlugin_23","fi-bcm-formplugin"));
                    return;
                }
                // The formula lands on the model cell at the selection's start and is then sent to
                // the client by handleCallBackFormula, which writes the same cell again.
                int row = this.getSpreadSelector().getStartRow();
                int col = this.getSpreadSelector().getStartCol();
                Cell formulaCell = this.getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formulaStr);
                this.cacheSpreadModel();
                this.handleCallBackFormula(formulaStr);
                isShowTipModify = true;
                isModify = true;
                break;
            case "bcm_intrdimfieldscope":
                Map<String,Object> fieldScopeMap = (Map<String,Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                // The child must return "is_modify", because a missing value cannot be unboxed.
                // The value can be false, in which case this action adds nothing to the flags.
                isModify = (Boolean) fieldScopeMap.get("is_modify");
                List<PaperTemplateDimFieldScopeEntry> fieldScope = (List<PaperTemplateDimFieldScopeEntry>) fieldScopeMap.get("dimFieldScope");
                // Each returned scope entry is attached to this model before the list replaces the
                // old one.
                for (PaperTemplateDimFieldScopeEntry entry : fieldScope) {
                    entry.setTemplate(templateModel);
                }
                templateModel.setPaperTemplateDimFieldScopeEntry(fieldScope);
                this.cacheTemplateModel(templateModel);
                break;
            default:
                break;
        }
        this.setModified(isModify || this.isModified());
        this.setShowTipModified(isShowTipModify || this.isShowTipModified());
        this.forcePushCache();
    }

    /**
     * Prunes the dimension field scope entries before save. Entries whose dimension or extension
     * field is a join field dimension are removed first. The allowed set is then built from the
     * dimension fields behind the template fields' dimension refs, the entity and internal company
     * dimensions, and enum-typed extension fields other than "INTR_000". Entries whose key, the
     * dimension when non-zero and otherwise the extension field id, is outside that set are
     * removed. The rest are sorted by seq and renumbered, so seqs 2, 5, 9 become 1, 2, 3.
     */
    private void updateDimScope(InnerTradeTemplateModel template) {
        Set<Long> joinFieldDimensionIds = this.getJoinFieldDimensionIds(template);
        Long sellerDimId = MemberReader.getDimensionIdByNum(template.getModelId(), PresetConstant.ENTITY_DIM);
        Long buyerDimId = MemberReader.getDimensionIdByNum(template.getModelId(), PresetConstant.INTERNALCOMPANY_DIM);
        //合并字段相关维度移除，合并字段里的相关维度根据拓展字段重新获取
        List<PaperTemplateDimFieldScopeEntry> dimFieldScopeEntrys = template.getPaperTemplateDimFieldScopeEntry();
        // The removals act on the list returned by the getter and are never set back, so they only
        // reach the model if that list is the model's own.
        dimFieldScopeEntrys.removeIf(e -> joinFieldDimensionIds.contains(e.getDimension()) || joinFieldDimensionIds.contains(e.getExtendFieldId()));
        //根据断面取维度RefId
        Set<Long> dimRefIds = template.getPaperTemplateField().stream().filter(e -> e.getDimModelField() != null && e.getDimModelField() != 0L).map(PaperTemplateFieldEntry::getDimModelField).collect(Collectors.toSet());
        List<IntrField> dimFields = ExtDimHelper.getDimFieldByRefIds(dimRefIds);
        //取拓展的维度字段，要拓展的维度字段都会刷新到拓展的维度字段范围中
        Set<Long> dimIds = dimFields.stream().map(IntrField::getId).collect(Collectors.toSet());
        // The seller and buyer dimensions are always allowed, whatever the template fields hold.
        dimIds.add(sellerDimId);
        dimIds.add(buyerDimId);
        //过滤字段基础资料属性,非基础资料属性移除
        Set<Long> extFieldIds = template.getPaperTemplateField().stream().map(PaperTemplateFieldEntry::getExtModelField).filter(extModelField -> LongUtil.toLong(extModelField) != 0L).collect(Collectors.toSet());
        Set<Long> extFieldEnumId = ExtDimHelper.getExtendFieldsByRefIds(extFieldIds)
                .stream().filter(e-> DataTypeEnum.ENUMTP.getOIndex().equals(e.getDataType()) && !"INTR_000".equals(e.getNumber()))
                .map(IntrField::getId).collect(Collectors.toSet());
        dimIds.addAll(extFieldEnumId);
        dimFieldScopeEntrys.removeIf(e -> !dimIds.contains(LongUtil.toLong(e.getDimension()) != 0L ? e.getDimension() : e.getExtendFieldId()));
        dimFieldScopeEntrys.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        for (int i = 0; i < dimFieldScopeEntrys.size(); i++) {
            dimFieldScopeEntrys.get(i).setSeq(i + 1);
        }
    }

    /**
     * A field counts as a join field when it has a formula or is marked merge. For usage "0", a
     * field numbered "INTR_001" also counts. Each join field maps to the id of the template field
     * found by its dimension ref id when non-zero, else by its extension field id; unresolved ones
     * add 0L to the set. With no join fields, an empty mutable set is returned.
     */
    private Set<Long> getJoinFieldDimensionIds(InnerTradeTemplateModel template) {
        boolean isMergeUsage = "0".equals(template.getUsage());
        List<PaperTemplateFieldEntry> mergeField = template.getPaperTemplateField().stream().filter(e -> StringUtils.isNotEmpty(e.getFormula()) || e.isMerge() || isMergeUsage && "INTR_001".equals(e.getExtModelFieldNumber())).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(mergeField)) {
            return mergeField.stream().map(e -> {
                IntrField dimField = ExtDimHelper.getTmpFieldByRefId(LongUtil.toLong(e.getDimModelField()) != 0L ? e.getDimModelField() : e.getExtModelField());
                if(dimField != null) {
                    return dimField.getId();
                }
                return 0L;
            }).collect(Collectors.toSet());
        }
        return new HashSet<>(16);
    }

    /**
     * 通过模型由拓展字段设置字段区域
     */
    private void setFiledArea(CommonPaperTemplateModel templateModel, String start) {
        List<IntrField> fields = ExtDimHelper.getTmpFieldByExtModelId(templateModel.getMergeNode());
        String end = ExcelUtils.offsetAxisByCol(start, fields.size() + 1);
        String areaPoint = start + ":" + end;
        templateModel.setAreaPoint(areaPoint);
        this.cacheTemplateModel(templateModel);
        this.getPageCache().put("initField", "true");
    }

    /**
     * The description is replaced only when the child returned one. Both the
     * "paper_template_model" page cache entry and the model cache are updated.
     */
    private void fillBackDescInfo(Map<String, Object> param) {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel)this.getTemplateModel();
        if(Objects.nonNull(param.get("description"))){
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        this.getPageCache().put("paper_template_model",this.toSerialTemplateModel(templateModel));
        this.cacheTemplateModel(templateModel);
    }

    /**
     * 处理基本信息
     * @param param
     */
    private void fillBackBaseInfo(Map<String, Object> param) {
        if (Objects.isNull(param) || param.size() == 0) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        if (Objects.nonNull(param.get("templatecatalog"))) {
            Long catalogId = (Long) param.get("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }
        if (Objects.nonNull(param.get("model"))) {
            Long modelId = (Long) param.get("model");
            templateModel.setModelId(modelId);
        }
        //情景
        if (Objects.nonNull(param.get("scenario"))) {
            Long scenarioId = (Long) param.get("scenario");
            templateModel.setScenario(scenarioId);
        }
        //权限类型
        if (Objects.nonNull(param.get("permclass"))) {
            Long permClassId = (Long) param.get("permclass");
            templateModel.setPermClass(permClassId);
        } else {
            templateModel.setPermClass(null);
        }
        if (Objects.nonNull(param.get("mutiname"))) {
            templateModel.setName(param.get("mutiname"));
        }
        if (Objects.nonNull(param.get("number"))) {
            String number = (String) param.get("number");
            templateModel.setNumber(number);
        }
        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }
        if (Objects.nonNull(param.get(TMPL_SCENE_CACHE))) {
            // The scene arrives serialized, so it is turned back into a map before it is stored.
            templateModel.setTmplScene((Map) deSerializedBytes(param.get(TMPL_SCENE_CACHE).toString()));
        }
        Object text = param.get("effectivetext");
        templateModel.setEffectivetext(text == null ? null : text.toString());
        templateModel.setEffectivedata((Map) param.get("effectivedata"));
        this.getPageCache().put("paper_template_model", this.toSerialTemplateModel(templateModel));
        this.cacheTemplateModel(templateModel);
    }

    /**
     * Saves only when the page cache says the style tab is current; from other tabs,
     * beforeItemClick has already redirected the save.
     */
    protected void handleSaveEvent() {
        if(TAB_VIEW_STYLE.equals(this.getPageCache().get("tab_current_key"))){
            this.invokeSaveEvent();
        }
    }

    /**
     * Asks the client for its spread JSON; the reply is routed to actionSave by name.
     */
    private void invokeSaveEvent(){
        Map<String,String> params = new HashMap<>();
        params.put("callback","invokeAction");
        params.put("invokemethod","actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY,params);
    }

    /**
     * Save steps, in order: store the JSON, copy the client's formulas into the spread model,
     * stamp the tip date when flagged, serialize the spread model into the template data, prune
     * the dimension scopes, then collect and validate the field area. Validation throws
     * KDBizException on any failure. After that a sequence is assigned and the record is written
     * in a new transaction. isNew is fixed before anything else, so the log entry reflects the
     * state before this save.
     */
    public void actionSave(String spreadJson) {
        InnerTradeTemplateModel template = (InnerTradeTemplateModel) this.getTemplateModel();
        long templateId = template.getId();
        boolean isNew = !QueryServiceHelper.exists("bcm_papertemplate", templateId);
        template.setSpreadJson(spreadJson);
        this.syncFrontFormulasToSpreadModel(spreadJson);
        //更新修改时间到userObject
        if (isShowTipModified()) {
            this.getEffectiveSheet().putUserObject("intr_show_tip_date", new Date());
        }
        // Serializing after the formula sync and the date stamp makes sure both are in the stored
        // data.
        template.setData(this.getSpreadModelSerial());
        //填充或更新拓展数据的维度字段范围
        this.updateDimScope(template);
        LinkedHashMap<String, String> templateFieldInfo = this.getTemplateFieldInfo();
        //校验能否保存
        if (!this.checkFieldCanToSave(templateFieldInfo, template)) {
            return;
        }
        // A template without a sequence gets the count of templates in its model plus one, so four
        // existing templates give 5.
        if (template.getSequence() == null) {
            DynamicObject count = QueryServiceHelper.queryOne("bcm_papertemplate", "count(*) as num", new QFilter[]{new QFilter("model", "=", template.getModelId())});
            template.setSequence(count.getInt("num") + 1);
        }
        // 在事务之中完成保存
        try (TXHandle th = TX.requiresNew()) {
            try {
                // An existing record only gets a modifier and time. A new one gets version 1, a
                // creator, status "1", a new global group id, and the model's begin date as its
                // effective date.
                if (QueryServiceHelper.exists("bcm_papertemplate", template.getId())) {
                    template.setModifierId(this.getUserId());
                    template.setModifyTime(TimeServiceHelper.now());//最后修改时间
                } else {
                    // 版本默认1
                    template.setVersionNumber(new BigDecimal(1));
                    template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
                    template.setCreateTime(TimeServiceHelper.now());
                    template.setStatus("1");
                    template.setGroup(GlobalIdUtil.genGlobalLongId());
                    // 版本号为1的生效日期默认模型的期初日期
                    template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(template.getModelId()));
                }
                //保存情景设置
                PaperTemplateHelper.saveTmplScene(template.getModelId(), PaperTemplateTypeEnum.INNERTRADE, template.getGroup(), (List<Map<String, Object>>) template.getTmplScene().get("items"));
                // 不需要存卖方以及买方字段
                template.removeSellerAndBueyerField();
                DynamicObject t = template.genDynamicObject();
                // 如果存在相同单据ID的 旧数据先删除
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                // 保存模板DY
                BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
                // Moves every version of this template's group into its catalog.
                PaperTemplateService.moveAllVersion2Catalog(Lists.newArrayList(t.getLong("id")), this.getModelId(), t.getLong("templatecatalog"), Collections.singleton(t.getLong("group")), objs -> SaveServiceHelper.save((DynamicObject[]) objs));
                PermClassEntityHelper.savePermClass(t, ConvertUtil.convertObjToLong(this.getModelId()));

                // The model is cached again so that later edits start from the ids and group set
                // above.
                this.cacheTemplateModel(template);
                this.addOperationLog(isNew, true);
            } catch (Exception e) {
                th.markRollback();
                this.addOperationLog(isNew, false);
                throw new KDBizException(e, new ErrorCode("inner_tpl_0000", "Paper Template Save Error."));
            }
        }

        this.setModified(false);
        this.setShowTipModified(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","InnerTradeTemplatePlugin_9","fi-bcm-formplugin"));
    }

    /**
     * Maps the Excel axis of each cell in the area row that carries a "number" user object to that
     * number, scanning columns left to right. For example, area "C3:F3" scans C3 through F3. With
     * no area, an empty map is returned. The first and second cells of the area then get the
     * seller and buyer numbers when their shown value equals the seller or buyer name and that
     * number is not mapped yet.
     */
    private LinkedHashMap<String, String> getTemplateFieldInfo() {
        LinkedHashMap<String, String> fieldLocationMap = new LinkedHashMap<>(16);
        String areaPoint = this.getTemplateModel().getAreaPoint();
        //存在合并方才能设置区域
        if (StringUtil.isEmptyString(areaPoint)) {
            return fieldLocationMap;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);

        //不要用快照，用当前的，否则因为快照和当前差异会报错
        Sheet sheet = this.getEffectiveSheet();
        for (int i = startCol; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String extMemberNumber = (String) cell.getUserObject("number");
            if (extMemberNumber != null) {
                fieldLocationMap.put(cell.getExcelAxis(), extMemberNumber);
            }
        }
        //处理卖方以及买方
        Cell sellCell = sheet.getCell(row, startCol);
        Cell buyCell = sheet.getCell(row, startCol + 1);
        // values() is a live view of the map, so the buyer check already sees a seller entry added
        // on the line before.
        Collection<String> fileNumbers = fieldLocationMap.values();
        if (!fileNumbers.contains(IntrConstant.FIELD_ORG_NUMBER) && IntrConstant.getSellerName().equals(sellCell.getValue())) {
            fieldLocationMap.put(sellCell.getExcelAxis(), IntrConstant.FIELD_ORG_NUMBER);
        }
        if (!fileNumbers.contains(IntrConstant.FIELD_IC_NUMBER) && IntrConstant.getBuyerName().equals(buyCell.getValue())) {
            fieldLocationMap.put(buyCell.getExcelAxis(), IntrConstant.FIELD_IC_NUMBER);
        }
        return fieldLocationMap;
    }

    /**
     * 校验模板字段区域及相关设置是否允许保存：
     * 合并方数据模型已被内部交易抵销模板或报表模板使用时不允许保存；
     * 业务类型、销售方、采购方字段必须存在，适用情景必须设置，字段成员不能重复。
     *
     * @param fieldLocationMap
     * @param templateModel
     * @return
     */
    private boolean checkFieldCanToSave(LinkedHashMap<String, String> fieldLocationMap, InnerTradeTemplateModel templateModel) {
        boolean isMergeUsage = "0".equals(templateModel.getUsage());
        Long extModelId = templateModel.getMergeNode();
        if (fieldLocationMap.isEmpty() || extModelId == null) {
            throw new KDBizException(ResManager.loadKDString("请先设置“拓展数据区域”。","InnerTradeTemplatePlugin_17","fi-bcm-formplugin"));
        }
        // The version-group rule is checked before the other rules.
        this.checkGroup(templateModel,extModelId);
        //取投放模板中使用的拓展模型
        Map<Long, DynamicObject> usedExtDataModels = IntrTemplateHelper.queryUsedExtDataModelIds(templateModel.getModelId(), templateModel.getGroup());
        // Templates already using this merge node are reported by type: a result with a
        // "mergenode" property is an inner-trade template, and any other result is a report
        // template.
        if (usedExtDataModels.containsKey(extModelId)) {
            DynamicObject tmpl = usedExtDataModels.get(extModelId);
            if (tmpl.containsProperty("mergenode")) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并方数据模型已被内部交易抵销模板 %1$s(%2$s) 使用。","InnerTradeTemplatePlugin_31", "fi-bcm-formplugin"), tmpl.getString("name"), tmpl.getString("number")));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("合并方数据模型已被报表模板 %1$s(%2$s) 使用。","InnerTradeTemplatePlugin_30","fi-bcm-formplugin"), tmpl.getString("name"), tmpl.get("number")));
            }
        }
        // For usage "0", a non-empty reconciliation formula requires a template field numbered
        // "INTR_000".
        if(isMergeUsage) {
            if(!StringUtil.isEmptyString(templateModel.getMfFormula()) && !this.checkDiffFieldInTmplFields(templateModel)) {
                throw new KDBizException(ResManager.loadKDString("“对账设置”已设置，模板字段必须包含“INTR_000 交易差额项”成员。","InnerTradeTemplatePlugin_28","fi-bcm-formplugin"));
            }
        }
        //业务类型不能为空
        if (!fieldLocationMap.containsValue("INTR_001")) {
            throw new KDBizException(ResManager.loadKDString("没有选择业务类型字段，请重新选择。","InnerTradeTemplatePlugin_12","fi-bcm-formplugin"));
        }
        if (!fieldLocationMap.containsValue(IntrConstant.FIELD_ORG_NUMBER)) {
            throw new KDBizException(ResManager.loadKDString("没有选择销售方字段，请重新选择。","InnerTradeTemplatePlugin_32","fi-bcm-formplugin"));
        }
        if (!fieldLocationMap.containsValue(IntrConstant.FIELD_IC_NUMBER)) {
            throw new KDBizException(ResManager.loadKDString("没有选择采购方字段，请重新选择。","InnerTradeTemplatePlugin_33","fi-bcm-formplugin"));
        }

        if (templateModel.getTmplScene() == null) {
            throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。","InnerTradeTemplatePlugin_29","fi-bcm-formplugin"));
        }
        List<Map<String, Object>> items = (List<Map<String, Object>>) templateModel.getTmplScene().get("items");
        if(CollectionUtils.isEmpty(items)){
            throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。","InnerTradeTemplatePlugin_29","fi-bcm-formplugin"));
        }
        // 所有的成员必须不同
        Map<String, List<String>> fieldMap = new HashMap<>();
        for (Map.Entry<String, String> entry : fieldLocationMap.entrySet()) {
            List<String> locationList = fieldMap.get(entry.getValue());
            if (locationList != null) {
                locationList.add(entry.getKey());
            } else {
                locationList = new ArrayList<>(10);
                locationList.add(entry.getKey());
                fieldMap.put(entry.getValue(), locationList);
            }
        }
        List<String> msg = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
            if (entry.getValue().size() > 1) {
                msg.add(String.format(ResManager.loadKDString("%s存在相同成员。","InnerTradeTemplatePlugin_10","fi-bcm-formplugin"), String.join(",", entry.getValue())));
            }
        }
        if (!msg.isEmpty()) {
            throw new KDBizException(String.join(";", msg));
        }

        return true;
    }

    /**
     * Applies only to versions above 1. It compares the group of the new merge node with the group
     * of the merge node used by the first template in the current group, and a different non-null
     * old group throws. Version 1 or a null version skips the check, and so does an empty group
     * query.
     */
    private void checkGroup(InnerTradeTemplateModel templateModel, Long newExtModnewelId) {
        if (templateModel.getVersionNumber() != null && BigDecimal.valueOf(1).compareTo(templateModel.getVersionNumber()) < 0) {
            Long newGroupId = IntrTemplateHelper.getGroupIdByExtModelId(newExtModnewelId);
            DynamicObjectCollection tempGroups = IntrTemplateHelper.getTemplateByGroup(templateModel.getModelId(), templateModel.getGroup());
            if (CollectionUtils.isNotEmpty(tempGroups)) {
                Long oldGroupId = IntrTemplateHelper.getGroupIdByExtModelId(tempGroups.get(0).getLong("mergenode.id"));
                if(oldGroupId != null && !oldGroupId.equals(newGroupId)) {
                    throw new KDBizException(ResManager.loadKDString("同一个模板的合并方模型只能选择同一个拓展维字段分组的模型，请重新选择合并方模型。","InnerTradeTemplatePlugin_34","fi-bcm-formplugin"));
                }
            }
        }
    }

    /**
     * True when any template field has number "INTR_000"; an empty or null list gives false.
     */
    private boolean checkDiffFieldInTmplFields(InnerTradeTemplateModel templateModel) {
        if(CollectionUtils.isEmpty(templateModel.getPaperTemplateField())) {
            return false;
        }
        return templateModel.getPaperTemplateField().stream().anyMatch(e -> "INTR_000".equals(e.getExtModelFieldNumber()));
    }

    /**
     * Opens the extension field list filtered to the merge node and showing the buy and sell
     * fields; the choice returns through "spread_field_f7".
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Long mergeNode = this.getTemplateModel().getMergeNode();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_structofextend_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("字段成员列表","InnerTradeTemplatePlugin_27","fi-bcm-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "spread_field_f7"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("filterModelId", mergeNode);
        formShowParameter.setCustomParam("isShowBuySellField", true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Expects a Tuple whose p1 is an id and whose p2 is a Tuple whose p1 is passed on as the
     * second argument; any other return type is ignored. The field is written to the cell
     * remembered by the F7 click.
     */
    private void handleReturnF7DataToCell(Object returnData) {
        if(returnData instanceof Tuple) {
            Tuple data = (Tuple) returnData;
            Tuple<Long,String,String> fieldTuple = (Tuple) data.p2;
            IntrField field = ExtDimHelper.getTmpFieldInfoById(LongUtil.toLong(data.p1),fieldTuple.p1);
            this.setFiledIdToCell(field,this.getF7SelectRow(), this.getF7SelectCol());
        }
    }

    /**
     * A field fills the cell with its name and four user objects, while null empties the cell and
     * its user objects. Either way the client is updated and the field entries are rebuilt from
     * the area.
     */
    private void setFiledIdToCell(IntrField field,int row, int col) {
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (field != null) {
            cell.setValue(field.getName());
            cell.setUserObject("fieldId", field.getExtFieldRefId());
            cell.setUserObject("fieldType", field.getExtFieldRefType());
            cell.setUserObject("number", field.getNumber());
            cell.setUserObject("name", field.getName());
        } else {
            cell.setValue(null);
            cell.getUserObject().clear();
        }
        this.invokeJsUpdateCellValues(row,col,field);
        this.updateTemplateModelField();
    }

    /**
     * Handles a choice from the lookup list; the id is the "id" column that spreadF7LookUpData
     * sent first in each row.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        long filedId = arg.getId();
        IntrField field = ExtDimHelper.getTmpFieldByRefId(filedId);
        this.setFiledIdToCell(field, arg.getR(), arg.getC());
    }

    /**
     * Matches the typed text, wrapped in the client's left and right patterns, against extension
     * field names or numbers, limited to the merge node and ordered by number. Each row is sent
     * back to the client as [id, number, name] with the cell's r and c.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Long mergeNode = this.getTemplateModel().getMergeNode();
        ORM orm = ORM.create();
        //根据模板选择的模型进行匹配
        QFilter filterName = new QFilter("extfield.name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterNumber = new QFilter("extfield.number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterExtModel = new QFilter("extmodelid", "=", mergeNode);
        // A non-positive end count falls back to 20 rows; rows are taken from index countStart -
        // 1, so a start of 1 begins at the first row.
        int top = args.getCountEnd() > 0 ? args.getCountEnd() : 20;
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bcm_extmodelfield", "id,extfield.number,extfield.name"
                , new QFilter[]{filterName.or(filterNumber), filterExtModel}, "extfield.number", top);
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap<>();
        List<Object> arrayList = new ArrayList<>();
        for (DynamicObject object : queryCollection) {
            List<Object> arr = new ArrayList<>();
            arr.add(object.getString("id"));
            arr.add(object.getString("extfield.number"));
            arr.add(object.getString("extfield.name"));
            arrayList.add(arr);
        }
        data.put("data", arrayList);
        data.put("r", args.getR());
        data.put("c", args.getC());
        this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
    }

    /**
     * Only applies once an area exists: removing more than one column at a time is cancelled with
     * a tip, because syncFieldArea shifts the area by only one column per removal.
     */
    private void operationCheck(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        EventConstant.ActionName actionname = info.getActionname();
        if (EventConstant.ActionName.REMOVE_COL == actionname && info.getOperationdata().size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("删除列失败，每次只能删除1列。", "InnerTradeTemplatePlugin_26","fi-bcm-formplugin"));
            notifyEvent.setCancel(true);
        }
    }

    /**
     * Replays the confirmed operation on the client by its method name, with the affected indexes
     * and undo flag. Pasted cells are sent with copyStyle false. The field area is shifted
     * afterwards.
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        map.put("isUndo", info.isUndo());
        if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
            map.put("copyStyle", false);
        }
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(SPREAD_KEY, info.getMethod().getMethod(), new Object[]{map});
        this.syncFieldArea(info);
    }

    /**
     * Shifts the area after a column or row change. A column added or removed before the start, or
     * a column added at the start, moves the whole area; a change inside it moves only the end; a
     * later change does nothing. With area "C3:F3", inserting two columns at C gives "E3:H3",
     * removing A gives "B3:E3", and removing D gives "C3:E3". A row added or removed at or above
     * the area row moves the row. Removals shift by one.
     */
    private void syncFieldArea(AskExcuteInfo info) {
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);
        EventConstant.ActionName actionname = info.getActionname();
        Integer index = info.getOperationdata().get(0);
        int insertCount = info.getOperationdata().size();
        if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
            if (index < startCol || (index == startCol && EventConstant.ActionName.ADD_COL == actionname)) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    startCol += insertCount;
                    endCol += insertCount;
                } else {
                    --startCol;
                    --endCol;
                }
            } else if (index <= endCol) {
                if (EventConstant.ActionName.ADD_COL == actionname) {
                    endCol += insertCount;
                } else {
                    --endCol;
                }
            }
        } else if (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname) {
            if (index <= row) {
                if (EventConstant.ActionName.ADD_ROW == actionname) {
                    row += insertCount;
                } else {
                    --row;
                }
            }
        }

        start = ExcelUtils.xy2Pos(startCol, row);
        end = ExcelUtils.xy2Pos(endCol, row);
        this.getTemplateModel().setAreaPoint(start + ":" + end);
        this.cacheTemplateModel();
        // Field entries are rebuilt only for column changes; a row move keeps the same cells in
        // the same order.
        if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
            this.updateTemplateModelField();
        }
    }

    /**
     * Rebuilds the field entry list from the area row, left to right. Entries that already exist
     * are reused by member number, so their settings survive. New entries get the cell's field id
     * and type, the number, the merge node and execute seq 1. Seq is renumbered from 1 in column
     * order. Without an area, nothing changes.
     */
    private void updateTemplateModelField() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return;
        }
        String start = areaPoint.split(":")[0];
        String end = areaPoint.split(":")[1];
        int row = ExcelUtils.pos2Y(start);
        int startCol = ExcelUtils.pos2X(start);
        int endCol = ExcelUtils.pos2X(end);

        Sheet sheet = this.getEffectiveSheet();
        List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
        // The lookup map is built before clear(), because clear() empties the same list the map is
        // read from.
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = this.getFieldFormulaInfoMap(templateModel);
        paperTemplateField.clear();
        int seq = 1;
        for (int i = startCol; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String number = (String) cell.getUserObject("number");
            if (number != null) {
                PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get(number);
                if (fieldEntry == null) {
                    fieldEntry = new PaperTemplateFieldEntry(templateModel);
                    fieldEntry.setFieldId((String) cell.getUserObject("fieldType"), (Long) cell.getUserObject("fieldId"));
                    fieldEntry.setExtModelFieldNumber(number);
                    fieldEntry.setExtModelId(templateModel.getMergeNode());
                    fieldEntry.setExecuteSeq(1);
                }
                fieldEntry.setSeq(seq);
                seq++;
                paperTemplateField.add(fieldEntry);
            }
        }
        templateModel.setPaperTemplateField(paperTemplateField);
        this.cacheTemplateModel(templateModel);
        this.cacheSpreadModel();
        this.forcePushCache();
    }

    /**
     * 根据模型拓展字段编码获取模板字段关系
     */
    private Map<String, PaperTemplateFieldEntry> getFieldFormulaInfoMap(InnerTradeTemplateModel templateModel) {
        // Maps each entry by extension field number; a later entry with the same number replaces
        // an earlier one.
        List<PaperTemplateFieldEntry> fieldFormulaInfo = templateModel.getPaperTemplateField();
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
        for (PaperTemplateFieldEntry fieldEntry : fieldFormulaInfo) {
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }
        return fieldFormulaInfoMap;
    }

    private void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag(IS_MODIFY,isModified);
    }

    private boolean isModified() {
        return this.isTrueFlagInCache(IS_MODIFY);
    }

    private void setShowTipModified(boolean isShowTipModified) {
        this.cacheTrueOrFalseFlag(IS_SHOW_TIP_MODIFY,isShowTipModified);
    }

    private boolean isShowTipModified() {
        return this.isTrueFlagInCache(IS_SHOW_TIP_MODIFY);
    }

    /**
     * Returns true whenever there are unsaved changes, after showing a Yes/No prompt for refresh
     * or close; other keys get no prompt. The answer arrives in confirmCallBack with the key as
     * callback id.
     */
    private boolean checkIsModified(String key){
        if(this.isModified()){
            if("btn_refresh".equals(key)){
                this.getView().showConfirm(ResManager.loadKDString("模板已修改，刷新会丢失修改的内容，是否确认刷新？","InnerTradeTemplatePlugin_13","fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo,new ConfirmCallBackListener(key,this));
            }else if("btn_close".equals(key)){
                this.getView().showConfirm(ResManager.loadKDString("模板已修改，退出会丢失修改的内容，是否确认退出？","InnerTradeTemplatePlugin_14","fi-bcm-formplugin"),
                        MessageBoxOptions.YesNo,new ConfirmCallBackListener(key,this));
            }
            return true;
        }
        return false;
    }


    /**
     * Reads "formula" from the returned map by calling toString, so the key must be present.
     * Returns true and caches the model only when the text differs from the old formula, comparing
     * null safely.
     */
    private boolean handleReturnMfFormula(Object returnData, InnerTradeTemplateModel templateModel) {
        if (Objects.isNull(returnData)) {
            return false;
        }
        HashMap returnMap = (HashMap) returnData;
        String formulaText = returnMap.get("formula").toString();
        String oldFormula = templateModel.getMfFormula();
        if (!Objects.equals(oldFormula, formulaText)) {
            templateModel.setMfFormula(formulaText);
            this.getPageCache().put("paper_template_model", this.toSerialTemplateModel(templateModel));
            this.cacheTemplateModel(templateModel);
            return true;
        }
        return false;
    }

    /**
     * Sets the reconciliation formula to "" when either the seller or the purchaser changes; it
     * must be called before the new values are set.
     */
    private void clearMfFormula(InnerTradeTemplateModel templateModel, Long newSeller, Long newPurchaser) {
        if (!Objects.equals(templateModel.getSeller(), newSeller) || !Objects.equals(templateModel.getPurchaser(), newPurchaser)) {
            templateModel.setMfFormula("");
        }
    }

    /**
     * Logs the template number and name as held in the plugin's template field when the log is
     * written.
     */
    private void addOperationLog(boolean isNew, boolean success) {
        String operation = isNew ? this.getOperationNew() : this.getOperationEdit();
        String status = success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeOperationLog(operation, this.template.getNumber(), this.template.getName(), status);
    }

    private String getOperationNew() {
        return ResManager.loadKDString("新增模板","InnerTradeTemplatePlugin_15","fi-bcm-formplugin");
    }

    private String getOperationEdit() {
        return ResManager.loadKDString("修改模板","InnerTradeTemplatePlugin_16","fi-bcm-formplugin");
    }

    /**
     * 检查是否存在关联报表
     * @return
     */
    @Override
    public boolean checkIsExistReport() {
        return checkIsExistReportRecordByTemplateId(this.getTemplateModel().getId());
    }

    /**
     * Keeps the answer in the page cache as "true" or "false" under INTR_TEMPLATE_REPORT, which is
     * not keyed by template id. Only the first call queries for an inner-trade report using the
     * template; later calls on this page reuse that answer.
     */
    private boolean checkIsExistReportRecordByTemplateId(long templateId) {
        String hasReportStr = this.getPageCache().get(INTR_TEMPLATE_REPORT);
        if (StringUtils.isBlank(hasReportStr)) {
            boolean hasReport = QueryServiceHelper.exists("bcm_intrreportentity", new QFilter[]{
                    new QFilter("papertemplate", "=", templateId)
            });
            this.getPageCache().put(INTR_TEMPLATE_REPORT, String.valueOf(hasReport));
            return hasReport;
        }

        return Boolean.parseBoolean(hasReportStr);
    }

    /**
     * Works only on the style tab. An empty formula opens the picker. Otherwise control characters
     * (\p{C}) are stripped and the formula is parsed to choose an editor, and any parse error
     * becomes a KDBizException. A negative row or column, or no sheet, returns quietly.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        String tab = this.getCurrentViewTabKey();
        if(!TAB_VIEW_STYLE.equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑，请在底稿表样页签进行公式编辑。","InnerTradeTemplatePlugin_21","fi-bcm-formplugin"));
            return;
        }
        if (this.getEffectiveSheet() == null || row < 0 || col < 0) {
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        String formula =  cell.getFormula();// 获取单元格原公式
        if(StringUtils.isEmpty(formula)){
            this.showFormulaList(formula);
        } else {
            try{
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);
                this.openFormulaEdit(e, formula);
            }catch(Exception ee){
                throw new KDBizException(ResManager.loadKDString("公式解析错误。","InnerTradeTemplatePlugin_22","fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Registers NEW_RPT_INFO as a client formula when it is found. The argument count is the size
     * of its parameter list, the return type is 1, and minArgs is sent only when set.
     */
    private void registerFormula() {
        Formula f = ResourcesLoaderUtil.getFormulaByNumber(NEW_RPT_INFO);
        if (null != f) {
            Map<String, Object> formula = new HashMap<>();
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(),f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if(f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formula));
        }
    }

    /**
     * 打开函数窗口(列表)
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("filter", org.apache.poi.util.StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }

    /**
     * 打开函数窗口(具体编辑)
     */
    private void openFormulaEdit(Expression e, String formula) {
        if (e instanceof BinaryOperationExpr) {
            this.showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } else {
                this.showFormulaList(formula);
            }
        } else {
            this.showFormulaList(formula);
        }
    }

    /**
     * 处理函数返回(前台需要模型)
     */
    private void handleCallBackFormula(String returnData) {
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        //到前台执行函数（函数没有加锁规则）.
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(formula));
    }

    /**
     * Decompresses the client JSON and walks each sheet's data.dataTable rows and cells. Each cell
     * object with a non-null "formula" is written into the model cell addressed by its row and
     * column keys. For example, {"3":{"2":{"formula":"A1"}}} sets cell (3,2). Cells without a
     * formula key keep their model formula. Every sheet writes into the one effective sheet, and
     * the spread model is cached at the end.
     */
    private void syncFrontFormulasToSpreadModel(String spreadJson) {
        String frontJson = JsonSerializerUtil.uncompress(spreadJson);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(frontJson);
        JSONObject sheets = (JSONObject) obj.get("sheets");
        for(Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Object data = ((JSONObject) value).get("data");
            if (data == null) {
                continue;
            }
            Object datatable = ((JSONObject) data).get("dataTable");
            if (datatable == null) {
                continue;
            }
            for(Map.Entry<String, Object> row : ((JSONObject) datatable).entrySet()) {
                if (row == null) {
                    continue;
                }
                for(Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                    if (cell == null) {
                        continue;
                    }
                    if(!(cell.getValue() instanceof JSONObject)){
                        continue;
                    }
                    if(!((JSONObject) cell.getValue()).containsKey("formula")) {
                        continue;
                    }
                    Object formulaObj = ((JSONObject) cell.getValue()).get("formula");
                    if (formulaObj != null) {
                        this.getEffectiveSheet()
                                .getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey()))
                                .setFormula(formulaObj.toString());
                    }
                }
            }
        }
        this.cacheSpreadModel();
    }
}
