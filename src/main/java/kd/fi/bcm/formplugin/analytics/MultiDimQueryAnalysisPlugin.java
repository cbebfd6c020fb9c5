/*
 * Drives an interactive multidimensional query grid. A solution of page, row and column dimensions
 * is read from the page cache. Page dimensions become F7 filter fields, row and column members
 * become headers on sheet 0, and amounts fetched through DCQueryHelper are pushed to the client
 * spread in batched invoker calls. Toolbar clicks, header double clicks, F7 picks, property
 * changes and designer messages each end in a full rebuild (buildAllData), a data reload
 * (refreshData) or a header expansion (expandRowOrColDimMems). State is shared through page-cache
 * keys and per-request ThreadCache flags, and the spread model is persisted once, in
 * beforeDestroy.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.Style;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.QuickQueryOpEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维查询分析入口和交互
 */
public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /**
     * Sign of the Area that holds one F7 element per page dimension. Every lookup of
     * page-dimension elements goes through findAreaBySign with this value, and showPageDim sends
     * it to the client as the panel key.
     */
    public static final String PAGE_DIM_PANEL = "pagedimpanel";
    /**
     * Control key of the spread; every SpreadClientInvoker and SpreadEasyInvoker call in this
     * class targets it.
     */
    private static final String SPREADKEY = "report";
    /**
     * Dimension numbers of the account and change-type dimensions, passed as the exclusion list
     * when a default solution is built in getDefaultSolution.
     */
    private static final List<String> doNotSaveDim = Collections.unmodifiableList(
            Arrays.asList(DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.CHANGETYPE.getNumber()));
    /**
     * Model field that stores the header display mode; its value is one of the toolbar keys
     * btn_name, btn_number or btn_numname, and afterCreateNewData sets it to btn_numname.
     */
    private static final String SHOWTYPE = "showtype";
    /**
     * Used as two keys. As a sheet user object it holds the integer unit (0 is the base unit, set
     * by initParam). As a page-cache key it holds the toolbar key of the chosen unit, such as
     * "btn_unit4".
     */
    private static final String DATAUNIT = "dataunit";
    private static final String BTN_QUERY = "btn_query";
    /**
     * Page-cache key holding the page id of the designer embedded in "designerpanel"; while
     * present, showDimDesigner returns early and showPageDim keeps the filter panel hidden.
     */
    private static final String DESIGNER = "designer";
    /**
     * Page-cache key holding the page id of a POV child form; showDimDesigner closes that form and
     * the "openPageDim" close callback removes the key.
     */
    private static final String POV = "POV";
    private static final String BTN_HIDE = "btn_hide";
    // 弹到屏幕排列的样式
    private static final String BTN_FLOAT = "btn_float";
    /**
     * Callback id of the confirm box raised by the save-data button; handled in confirmCallBack.
     */
    private static final String CONFIRM_SAVE = "confirm_save";
    /**
     * Set after the first non-numeric entry is rejected, so the warning appears only once per
     * plugin instance.
     */
    private boolean unNumTip = false;
    /**
     * Set in updateValueAfterEvent when a data-area cell really changes; afterSpreadEventHandle
     * turns it into the cached "is_modify" flag through setModified(true). It is a different thing
     * from the isModified() method.
     */
    private boolean isModified; // 数据修改过标记
    /**
     * True only while doubleClickRowColHeaderCell runs; getShowChilds reads it to page children
     * through filterThresholdChilds instead of returning them all.
     */
    private boolean isDoubleClick; // 双击展开标志
    /**
     * Dirty flag set by cacheSpreadModel; beforeDestroy writes the model only when it is set, so
     * many calls in one request become one write.
     */
    private boolean isCacheSpreadModel = false;
    /**
     * Per-instance cache passed to CellDataTypeUtil.getCellDataType when a data cell's type is
     * looked up.
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Registers the toolbar click listener and, when a Page is already cached for this view, binds
     * its page-dimension controls to the view again so their F7 events reach this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREADKEY;
    }

    /**
     * 前台不能做强管控的事件调用前，后台判断是否是空sheet
     *
     * @param key
     * @return True：空的sheet；False：非空的sheet
     */
    boolean beforeCheckEmptySheet(String key) {
        // Actions that need table content. For these keys, isEmptySheet(true) shows a tip on an
        // empty sheet and returns true, which makes the caller abort.
        if (Lists.newArrayList("btn_export", "btn_linkdata","btn_name", "btn_number", "btn_numname", "btn_hidenodata",
                "btn_savedata", "btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8").contains(key)) {
            return isEmptySheet(true);
        }
        // Expansion actions are refused while "filternodatamember" is on. The tip is shown and
        // true is returned so the caller stops; other keys fall through to false.
        if (Lists.newArrayList("btn_unfolddescendant", "btn_unfoldtox","doubleclicklockcell").contains(key)) {
            if (isOpenFliterNoDataMmeber()) {
                getView().showTipNotification(
                        ResManager.loadKDString("已经打开过滤无数据的行列维成员选项，不支持再展开下级。如需要展开下级，请先关闭过滤无数据行列维成员选项后，再操作。", "MultiDimQueryAnalysisPlugin_55", "fi-bcm-formplugin",
                                new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * 验证体系是否为空
     */
    public boolean checkModel(boolean isDoubleClick) {
        // Returns true when no model is chosen, meaning the caller must stop. Double-click callers
        // pass true so the tip is suppressed.
        Object model = getModel().getValue("model");
        boolean flag = false;
        if (model == null || StringUtils.isEmpty(model.toString())) {
            if (!isDoubleClick) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin",
                                new Object[0]));
            }
            flag = true;
        }
        return flag;
    }

    /**
     * 如果sheet的行列都为0，则为空sheet
     *
     * @param needTips 是否需要弹框提示
     * @return 判断结果
     */
    public boolean isEmptySheet(boolean needTips) {
        // Emptiness is judged only by the row count of sheet 0; a sheet with rows but no columns
        // counts as non-empty.
        if (getEffectiveSheet().getMaxRowCount() == 0) {
            if (needTips) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前方案表格无数据，请调整页面或行列维后再重试。",
                                "MultiDimQueryAnalysisPlugin_54", "fi-bcm-formplugin", new Object[0]));
            }
            return true;

        }
        return false;
    }

    /**
     * 隐藏无数据的行或列
     *
     * @param isVisible true：恢复 false：隐藏
     */
    private void invokeHideRC(boolean isVisible, boolean isFromItem) {
        // The page-cache key "ishide" records that rows and columns without data are currently
        // hidden in the client.
        boolean isExitHide = getPageCache().get("ishide") != null;
        // Toolbar calls toggle the state only when it actually changes: hide runs only when
        // nothing is hidden, restore only when something is. After toggling, the key is written or
        // removed to match.
        if (isFromItem) {
            if (isExitHide && !isVisible) {
                return;
            }
            if (!isExitHide && isVisible) {
                return;
            }
            MultiDimQAStyleService.hideOrShowNoDataRC(getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
            if (isVisible) {
                getPageCache().remove("ishide");
            } else {
                getPageCache().put("ishide", "true");
            }
            return;
        }
        // Internal calls never change the key; they re-apply hide or show only while hiding is
        // active. An expansion therefore calls this with true to show everything before inserting
        // rows, and with false afterwards to hide the new empty rows again.
        if (isExitHide) {
            MultiDimQAStyleService.hideOrShowNoDataRC(getClientViewProxy(), SPREADKEY, getEffectiveSheet(), isVisible);
        }
    }

    /**
     * 显示多维查询设计器
     */
    private void showDimDesigner() {
        // An open POV form and the embedded designer share the top area, so the POV form is closed
        // first; sendFormAction pushes that close to the client.
        if (getPageCache().get(POV) != null) {
            String pageId = getPageCache().get(POV);
            IFormView childFormView = getView().getMainView().getView(pageId);
            childFormView.close();
            getView().sendFormAction(childFormView);
        }
        // The designer is already embedded, so nothing more is opened.
        if (getPageCache().get(DESIGNER) != null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("modelNumber", getModelNumber());
        showParameter.setFormId("bcm_analyticsdimdesign");
        showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(DESIGNER);
        // A fresh page id is generated and cached for the designer form. It is stored under
        // DESIGNER after showForm so later calls and BTN_HIDE can find and close it.
        String pageId = getPageIdAndCache(getPageCache(), "bcm_analyticsdimdesign");
        showParameter.setPageId(pageId);
        showParameter.setCaption(ResManager.loadKDString("查询设计器", "MultiDimQueryAnalysisPlugin_13", "fi-bcm-formplugin", new Object[0]));
        getView().setVisible(Boolean.TRUE, "designerpanel");
        getView().showForm(showParameter);
        getPageCache().put(DESIGNER, pageId);
        // 隐藏筛选
        hidePageDim();
    }

    /**
     * 展开到某一级
     */
    public void unfoldToX() {
        // Opens a modal level picker. Its closed callback "unfoldtox" stores the chosen level and
        // makes the client post the spread JSON back to unfoldtox(json), which then calls
        // unfoldAllDescendants(x).
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(
                ResManager.loadKDString("操作确认", "MultiDimQueryAnalysisPlugin_14", "fi-bcm-formplugin",
                        new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "unfoldtox"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * 展开所有下级
     */
    public void unfoldAllDescendants() {
        // 前台不校验，后台强管控是否为空sheet
        if (beforeCheckEmptySheet("btn_unfoldtox")) {
            return;
        }
        // -9999 is the sentinel for "expand every level"; unfoid and expandRowOrColDimMemsToXLevel
        // test for it explicitly.
        unfoid(-9999);
    }


    public void unfoldAllDescendants(int x) {
        unfoid(x);
    }

    private void unfoid(int x) {
        // Any non-positive level other than the -9999 sentinel is rejected with a tip.
        if (x <= 0 && x != -9999) {
            getView().showTipNotification(
                    ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow(), c = selector.getStartCol();
        // The tuple carries the header object of the selected row or column (p1), the dimension
        // number under the cell (p2), and whether the cell lies in the row header (p3). It is null
        // outside the headers.
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        // (行列表头对象，维度编码，是否为行)
        if (tuple == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The "msv" entry holds the text shown in the cell. Its prefix "+  " marks a collapsed
        // member and "-  " an expanded one.
        Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (tuple.p1.isLeaf(tuple.p2)) {
            getView().showTipNotification(
                    ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A "more" cell stands for children not yet shown, and only the double-click path pages
        // them in.
        if (MDQADataQueryHelper.isMoreCells(tuple.p1)) {
            getView().showTipNotification(
                    ResManager.loadKDString("更多行或列，只能通过双击单元格展开。",
                            "MultiDimQueryAnalysisPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 获取展开的多少级
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        String dimNum = tuple.p2;
        DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                "id,level", qfBuilder.toArray(), "level desc", 1);
        if (x >= Integer.parseInt(array.get(0).getString("level"))) {
            x = -9999;
        }
        // Converts a relative depth to an absolute level: a member at level 2 with x = 3 expands
        // down to level 5. This is skipped when the level is not an Integer or x is already the
        // sentinel.
        Object o = MDQADataQueryHelper.getValue(memberMap, "level", 0);
        if (o instanceof Integer) {
            if (x != -9999) {
                x += Integer.parseInt(o.toString());
            }
        }
        // 行列维度个数
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // 赋值默认值
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        // Strips leading ASCII and full-width space indentation. Only the column branch tests the
        // stripped text; the row branch tests the raw value.
        String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
        if (tuple.p3) {// 行
            boolean flag = false;
            // An expanded row is first collapsed. packUpRowOrCol returns how many rows it removed,
            // and the parents' open counts are reduced by that amount before the member is
            // expanded again to the requested depth.
            if (showValue.toString().startsWith("+  ")) {
                flag = true;
            } else if (showValue.toString().startsWith("-  ")) {
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
                int openCount = MultiDimQAStyleService.packUpRowOrCol(invoker, memberMap, r, c, sheet, true);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                flag = true;
            }
            if (flag) { // 展开xx级
                // Hidden empty rows are shown again before inserting, so the client row indexes
                // match the model.
                this.invokeHideRC(true, false);
                expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, true, x);
            }
        } else {
            boolean flag = false;
            if (values.startsWith("+  ")) {
                flag = true;
            } else if (values.startsWith("-  ")) {
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
                int openCount = MultiDimQAStyleService.packUpRowOrCol(invoker, memberMap, r, c, sheet, false);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                flag = true;
            }
            if (flag) {
                this.invokeHideRC(true, false);
                expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, false, x);
            }
        }
        // 加载数据
        if (this.checkPageDimAllSelect(false)) {
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
        }
    }

    private void showLoading() {
        getView().showLoading(
                ResManager.getLocaleString("加载中，请稍候...", "MultiDimQueryAnalysisPlugin_16", "fi-bcm-formplugin"));
    }

    private void hideLoading() {
        getView().hideLoading();
    }

    /**
     * Empties sheet 0 in the model and marks it for persistence; the client spread is reset
     * separately by the callers.
     */
    private void clearSpreadModel() {
        getEffectiveSheet().clear();
        cacheSpreadModel();
    }

    @Override
    protected Sheet getEffectiveSheet() {
        // Every caller works on sheet 0 of the book; setUnCheckSize(true) is applied on each
        // access before the sheet is returned.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        sheet.setUnCheckSize(true);
        return sheet;
    }

    /**
     * 构建行列Spread及其数据
     *
     * @param rowDimList 行维度
     * @param colDimList 列维度
     * @param modelId    体系id
     */
    private void buildSpreadAndData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
                                    long modelId) {
        // Rebuilds the whole grid. The model sheet is cleared, the context menu is added, row then
        // column headers are built, the client spread is resized and styled, and the data is
        // loaded.
        Sheet sheet = getEffectiveSheet();
        sheet.clear();

        // 右键菜单正常显示
        addContextMenuItem();

        int rowDimSize = rowDimList.size();
        int colDimSize = colDimList.size();

        // Row headers are placed below the colDimSize header rows. A return of 0 means buildTable
        // already showed a tip, so the client spread is reset to 0 x 0 and the model cleared.
        int rowSize = buildTable(rowDimList, true, modelId, colDimSize);
        if (rowSize == 0) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }
        int colSize = buildTable(colDimList, false, modelId, rowDimSize);
        if (colSize == 0) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                    MultiDimQAStyleService.getInitSpreadJson(0, 0));
            clearSpreadModel();
            return;
        }
        // 重置Spread，并设置冻结区，行列高度
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY,
                MultiDimQAStyleService.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));
        // 重置Spread样式
        MultiDimQAStyleService.resetSpreadStyle(getClientViewProxy(), sheet, SPREADKEY);
        MultiDimQAStyleService.setRowColHeaderValue(sheet, getModel().getValue(SHOWTYPE).toString(),
                getClientViewProxy(), SPREADKEY);
        // 为行列表头设置样式
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        // Column-header rows are 34 px high and the rowSize data rows below them 18 px.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDimSize, 34);
        MultiDimQAStyleService.setRowsHeight(invoker, colDimSize, rowSize + colDimSize, 18);
        // The top-left corner, colDimSize rows by rowDimSize columns, is merged into one cell.
        invoker.setSpan(0, 0, colDimSize, rowDimSize);
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDimSize);
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        // Locks the row-header block (every row, first rowDimSize columns) and the column-header
        // block (first colDimSize rows, every data column) so users cannot type over members.
        MultiDimQAStyleService.lockTableHead(invoker, 0, 0, rowSize + colDimSize, rowDimSize);
        MultiDimQAStyleService.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        // All batched style commands above are sent to the client in one round trip.
        invoker.startToInvoke();

        // 加载数据
        loadSpreadData(sheet, true);
    }

    /**
     * Builds the right-click menu. Item keys match public methods of this class with the same
     * names: execcalculate, onekeymerge, openDataTrace, newLinkData, openExtDataTrace,
     * linkDataSource, unfoldAllDescendants and fetchCellInfo.
     */
    private void addContextMenuItem() {
        // 右键菜单
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        invoker.setBatch(true);
        // The calculation and merge items are added only in that application mode, and each only
        // when the user passes its permission-item check on bcm_mergecontrol.
        if (ConfigServiceHelper.isHwApp()) {
            if (checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae")) {
                invoker.addContextMenuItem("execcalculate",
                        ResManager.loadKDString("报表计算",
                                "MultiDimQueryAnalysisPlugin_27", "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
            if (checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF")) {
                invoker.addContextMenuItem("onekeymerge",
                        ResManager.loadKDString("智能合并", "MultiDimQueryAnalysisPlugin_28",
                                "fi-bcm-formplugin", new Object[0]),
                        new String[]{"viewport"});
            }
        }
        // Trace-related entries are first gathered as sub-items and then grouped under one
        // "linkAndForm" parent item.
        List<Map<String, Object>> lindAndFromMenuItems = new ArrayList<>(16);
        SpreadEasyInvoker.addContextSubMenuItem("openDataTrace", ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29",
                "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
        // The worksheet-style trace entry depends on the model's CM054 configuration parameter.
        if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM054.getNumber())) {
            SpreadEasyInvoker.addContextSubMenuItem("newLinkData",
                    ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229",
                            "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }
        if (isCM()) {
            SpreadEasyInvoker.addContextSubMenuItem("openExtDataTrace", ResManager.loadKDString("联查拓展数据", "MultiDimQueryAnalysisPlugin_30",
                    "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
        }
        SpreadEasyInvoker.addContextSubMenuItem("linkDataSource",
                ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227",
                        "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"}, lindAndFromMenuItems);

        if (lindAndFromMenuItems.size() > 0) {
            invoker.addContextMenuItemAndSubMenu("linkAndForm",
                    ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228",
                            "fi-bcm-formplugin", new Object[0]),
                    new String[]{"viewport"}, lindAndFromMenuItems);
        }

        // 右键菜单
        invoker.addContextMenuItem("unfoldAllDescendants",
                ResManager.loadKDString("展开所有下级", "MultiDimQueryAnalysisPlugin_31",
                        "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        invoker.addContextMenuItem("fetchCellInfo",
                ResManager.loadKDString("维度及字段信息", "MultiDimQueryAnalysisPlugin_32",
                        "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        invoker.startToInvoke();
    }

    /**
     * 处理双向数据传输协议
     *
     * @param com 命令和参数
     */
    @Override
    public void dealMsg(CommandParam com) {
        // "queryData" comes from the POV form. param[0] maps dimension id to member value, and
        // each page element whose dimension appears in that map gets the value.
        if ("queryData".equals(com.getOperation())) {
            // While "queryData" is cached, propertyChanged skips its per-field refresh, so setting
            // several page dimensions does not trigger several queries.
            getPageCache().put("queryData", "queryData");
            List<Object> param = com.getParam();
            if (param != null && !param.isEmpty()) {
                // 获取Pov传递过来的维度成员属性值
                Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
                // 展示
                List<Element> pageDimElementList = getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList();
                for (Element e : pageDimElementList) {
                    Long dimId = (Long) e.getUserObject("id");
                    Object memberValue = pageDimValueMap.get(dimId);
                    if (memberValue == null) {
                        continue;
                    }
                    setValue(e.getSign(), memberValue);
                }
            }
            // 设置了pov但还没刷
            getPageCache().remove("queryData");
            // With no-data filtering on, the header members depend on the data, so the grid is
            // rebuilt; otherwise only data values are reloaded.
            if (isOpenFliterNoDataMmeber()) {
                // 清空数据
                clearSpreadModel();
                buildAllData();
            } else {
                refreshData(false, true);
            }
        } else if ("dimdesigner".equals(com.getOperation())) {
            // "dimdesigner" carries the serialized solution from the designer form as its first
            // parameter; an empty string is ignored.
            String solutionSerial = (String) com.getParam().get(0);
            if (StringUtils.isNotEmpty(solutionSerial)) {
                getPageCache().put("queryData", "queryData");

                DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService()
                        .getAnalyticsSolutionDynamicObject(getView(), getPageCache());

                // 判断方案是否有变化
                boolean isChange = AnalyticsCheckService.getCheckService()
                        .checkSolutionIsChange(solutionSerial, oldSolution);

                // 判断是否需要重新构建表格
                String checkTableCount = getPageCache().get("checkTableHeadCount");
                // Cached row and column member lists are dropped so the next build reads members
                // again.
                AnalyticsDimMemService.clearRowColMemberThreadCache();
                // 方案改变或维度改变
                if (isChange || "true".equals(checkTableCount) || isOpenFliterNoDataMmeber()) {
                    // 重新构建表格
                    AnalyticsSolutionService.getAnalyticsSolutionService()
                            .cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
                    clearSpreadModel();
                    buildAllData();
                } else {
                    // Otherwise only page-dimension values are synced from the solution. Each one
                    // is set with cachePage false and the Page is stored once afterwards, then
                    // refreshData reloads data over the existing headers.
                    DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
                    // 同步方案中的PAGE DIM
                    DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
                    Map<Long, Long> pageDimMember = new HashMap<>(16);
                    for (DynamicObject dy : pageDimList) {
                        pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
                    }
                    // 展示
                    List<Element> pageDimElementList = getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList();
                    for (Element e : pageDimElementList) {
                        Long dimId = (Long) e.getUserObject("id");
                        Object memberValue = pageDimMember.get(dimId);
                        if (memberValue == null) {
                            continue;
                        }
                        setValue(e.getSign(), memberValue, false);
                    }
                    setPage(getView(), getPage(getView()));
                    // 刷新模型数据
                    AnalyticsSolutionService.getAnalyticsSolutionService()
                            .cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
                    refreshData(true, true);
                }
                cacheSpreadModel();
                getPageCache().remove("queryData");
            }
        } else if ("setModified".equals(com.getOperation())) { // 设置数据修改脏标记
            // param[0] is the Boolean modified flag reported by the designer form.
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
        } else if ("savedataAndRefresh".equals(com.getOperation())) {
            // Saves, then tells the designer form to refresh, because saved values can change what
            // it shows.
            saveDataEvent();
            // 清空行列维度的成员缓存
            AnalyticsDimMemService.clearRowColMemberThreadCache();
            CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
                    "refresh");
            sendMsg(getView(), commandParam);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles the three confirm dialogs raised by this class; unknown callback ids are
        // ignored.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CONFIRM_SAVE:
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // CM008 is read again at confirm time, so saving is refused if the
                    // configuration no longer permits data changes.
                    boolean canSaveData  = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
                    if (!canSaveData) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        saveDataEvent();
                    }
                }
                break;
            case "refresh_cf":
                // Yes saves, and saveDataEvent also refreshes. No discards the edits by reloading
                // data. Either way the modified flag is cleared.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata");
                    saveDataEvent();
                } else {
                    refreshData(true, true);
                }
                setModified(false);
                break;
            case "btn_close_cf":
                // The flag is cleared first, so when No closes the view, beforeClosed finds
                // nothing modified and does not cancel the close again.
                setModified(false);
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    checkPerm("btn_savedata");
                    saveDataEvent();
                } else {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    private void saveDataEvent() {
        // Saving is refused when the entity page dimension points at the root member, whose number
        // equals the entity dimension number.
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList();
        for(Element e : pageDimElementList){
            if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(e.getSign())){
                DynamicObject col = (DynamicObject) getValue(e.getSign());
                if(PresetConstant.ENTITY_DIM.equalsIgnoreCase(col.getString("number"))){
                    getView().showTipNotification(
                            ResManager.loadKDString("组织根节点不能修改数据。", "MultiDimQueryAnalysisPlugin_18",
                                    "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
            }
        }
        // The save result is passed as isRefresh. On success the data is reloaded and the unit and
        // lock styling re-applied; after a failed save the values are reloaded, leaving styling to
        // the normal load.
        boolean isRefresh = saveData();
        refreshData(false, isRefresh);
        cacheSpreadModel();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Close needs no model. Without a model, every other key stops after checkModel shows its
        // tip.
        if ("btn_close".equals(key) || checkModel(false)) {
            return;
        }
        // The analysis helper key is passed to the base class; every other key first goes through
        // the query-analysis permission check.
        if ("btn_analysishelper".equals(key)) {
            super.itemClick(evt);
        } else {
            QueryAnalysisPermHelper.checkItemPerm(getModelId(), key, getBizAppId());
        }
        // 前台不校验，后台强管控是否为空sheet
        if (beforeCheckEmptySheet(key)) {
            return;
        }
        switch (key) {
            case "btn_save":
                // A solution whose last build exceeded the cell limit cannot be saved until
                // members are reduced.
                if ("true".equals(getPageCache().get("checkTableHeadCount"))) {
                    getView()
                            .showTipNotification(
                                    ResManager.loadKDString("请减少成员，再保存方案。",
                                            "MultiDimQueryAnalysisPlugin_1", "fi-bcm-formplugin",
                                            new Object[0]));
                    break;
                }
                // Saving a solution is followed by a full rebuild so the grid reflects exactly
                // what was saved.
                saveSolution();
                // 重新构建表格
                buildAllData();
                cacheSpreadModel();
                break;
            case "btn_dimcfg":
                showDimDesigner();
                this.hidePageDim();
                break;
            case "btn_list":
                openSolutionList();
                break;
            case "btn_export":
                Map<String, Object> map = new HashMap<>(16);
                // 导出文件名
                map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        ResManager.loadKDString("多维查询分析", "MultiDimQueryAnalysisPlugin_2", "fi-bcm-formplugin",
                                new Object[0]));
                SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), SPREADKEY, map);
                writeLog(ResManager.loadKDString("导出", "MultiDimQueryAnalysisPlugin_3", "fi-bcm-formplugin",
                        new Object[0]),
                        ResManager.loadKDString("导出成功", "MultiDimQueryAnalysisPlugin_4", "fi-bcm-formplugin",
                                new Object[0]));
                break;
            case "btn_unfolddescendant":
                // After expanding, empty rows are hidden again if hiding was active.
                unfoldAllDescendants();
                invokeHideRC(false, false);
                break;
            case "btn_unfoldtox":
                unfoldToX();
                break;
            case "btn_linkdata":
                openDataTrace();
                break;
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                // Rewrites header text in the chosen display mode and stores the mode in SHOWTYPE.
                // A non-base unit is then re-applied from the cached unit key; the base unit only
                // needs statusControl.
                Sheet sheet = getEffectiveSheet();
                MultiDimQAStyleService.setRowColHeaderValue(sheet, key, getClientViewProxy(), SPREADKEY);
                getModel().setValue(SHOWTYPE, key);
                if ((Integer) sheet.getUserObject(DATAUNIT) != 0) {
                    String dataUnit = getPageCache().get(DATAUNIT) == null ? "btn_unit0" : getPageCache().get(DATAUNIT);
                    MultiDimQAStyleService.changeDataUnit(getView(), dataUnit, getEffectiveSheet(), false,
                            new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY));
                } else {
                    getMDQueryAnalysisStyleHandle().statusControl();
                }
                cacheSpreadModel();
                break;
            case "btn_hidenodata":
                invokeHideRC(false, true);
                break;
            case "btn_restore":
                invokeHideRC(true, true);
                break;
            case "bar_info":
            case "btn_saveother":
            case "btn_add":
                openAddOrSaveOtherPage(key);
                cacheSpreadModel();
                break;
            // Saving data requires every page dimension to be chosen and a real change (see
            // isModified). The Yes/No answer arrives in confirmCallBack as CONFIRM_SAVE.
            case "btn_savedata":
                if (!this.checkPageDimAllSelect(true)) {
                    break;
                }
                if (!isModified()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("没有改变任何值，不需要保存。", "MultiDimQueryAnalysisPlugin_5",
                                    "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                getView().showConfirm(
                        ResManager.loadKDString("是否保存已修改的数据？", "MultiDimQueryAnalysisPlugin_6",
                                "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener(CONFIRM_SAVE, this));
                break;
            case BTN_QUERY:
                this.showPageDim(true);
                break;
            case "btn_refresh":
                // Save-button visibility is re-evaluated from CM008 before refreshing; unsaved
                // edits prompt a confirm handled as "refresh_cf".
                this.showToolBtn(getModelId());
                if (isModified()) {
                    getView().showConfirm(
                            ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7",
                                    "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("refresh_cf", this));
                } else {
                    refreshData(true, true);
                }
                break;
            case "btn_analysishelper":
                openAnalysisHelperView(false);
                break;
            // Switches back to the base unit and stores the key under "dataunit", the same key as
            // DATAUNIT. The analysis helper is refreshed only if it is already open.
            case "btn_unit0": //元表
                MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true,
                        new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY));
                cacheSpreadModel();
                getMDQueryAnalysisStyleHandle().statusControl();
                this.getPageCache().put("dataunit", key);
                writeLog(ResManager.loadKDString("元表", "MultiDimQueryAnalysisPlugin_9", "fi-bcm-formplugin",
                        new Object[0]),
                        ResManager.loadKDString("切换元表成功", "MultiDimQueryAnalysisPlugin_10", "fi-bcm-formplugin",
                                new Object[0]));
                openAnalysisHelperView(true);
                break;
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                MultiDimQAStyleService.changeDataUnit(getView(), key, getEffectiveSheet(), true,
                        new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY));
                getMDQueryAnalysisStyleHandle().unitDataControl();
                cacheSpreadModel();
                this.getPageCache().put("dataunit", key);
                // key.substring(8) takes the digits after "btn_unit", so "btn_unit4" gives 4 and
                // the unit name for 4 is written into both log texts.
                writeLog(
                        String.format(
                                ResManager.loadKDString("%s元表", "MultiDimQueryAnalysisPlugin_11", "fi-bcm-formplugin",
                                        new Object[0]),
                                MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))),
                        String.format(
                                ResManager.loadKDString("切换%s元表成功", "MultiDimQueryAnalysisPlugin_12",
                                        "fi-bcm-formplugin", new Object[0]),
                                MultiDimQAStyleService.getUnitName(Integer.parseInt(key.substring(8)))));
                openAnalysisHelperView(true);
                break;
            default:
                break;
        }
    }

    /**
     * 判断数据是否发生变化
     */
    private boolean isModified() {
        // Unsaved data exists only when CM008 allows saving, the cached "is_modify" flag is true
        // and the sheet itself reports changed cells.
        boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
        return canSaveData && isTrueFlagInCache("is_modify") && MDQADataQueryHelper.hasChange(getEffectiveSheet());
    }

    /**
     * 设置数据变化标志
     */
    private void setModified(boolean isModified) {
        // Stores the flag in the page cache and sends the same value to the designer form, so both
        // agree on unsaved state.
        cacheTrueOrFalseFlag("is_modify", isModified);
        CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign",
                "setModified", isModified);
        sendMsg(getView(), commandParam);
    }


    private void doubleClickRowColHeaderCell(int r, int c) {
        Sheet sheet = getEffectiveSheet();

        // p1 is the member map of the clicked header cell and p2 is true for the row header.
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
        Map<String, Object> memberMap = pair.p1;
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A missing "isleaf" entry defaults to true, so such cells are treated as leaves and
        // ignored.
        if (MDQADataQueryHelper.getValue(memberMap, "isleaf", true)) {// 叶子节点
            return;
        }
        showLoading();
        try {
            // 恢复无数据行列
            this.invokeHideRC(true, false);
            Integer isMerge = MDQADataQueryHelper.getValue(memberMap, "isMerge", 0);
            Integer mergeCount = MDQADataQueryHelper.getValue(memberMap, "mergeCount", 0);
            // Makes getShowChilds page the children through filterThresholdChilds; reset in
            // finally.
            isDoubleClick = true;
            if (pair.p2) { // Row
                if (showValue.toString().startsWith("+  ")) {
                    // -8888 is the sentinel for a one-level expansion started by double click,
                    // with data loaded for the inserted rows.
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, true);
                } else {
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(invoker, memberMap, r, c, sheet, true);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                }
            } else {
                // A merged column-header cell is shifted right by its mergeCount before use; for
                // example, a merge flagged at column 5 with mergeCount 2 is handled at column 7.
                if (isMerge != null && isMerge.equals(1)) {
                    c += mergeCount;
                }
                if (showValue.toString().startsWith("+  ")) {
                    expandRowOrColDimMems(sheet, r, c, true, true, -8888, memberMap, false);
                } else {
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
                    int openCount = MultiDimQAStyleService.packUpRowOrCol(invoker, memberMap, r, c, sheet, false);
                    MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                }
            }
            // Borders, header styles and data-cell locks are re-applied in one batch, because
            // inserted rows and columns change the layout.
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
            invoker.setBatch(true);
            MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
            MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
            MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet,getModelId());//行列维度单元格为叶子节点上锁
            invoker.startToInvoke();
            // Reloads all data, not only the new rows, so totals and locks stay consistent across
            // the sheet.
            this.loadSpreadData(sheet, true);
            // 隐藏无数据行列
            this.invokeHideRC(false, false);
        } finally {
            hideLoading();
            isDoubleClick = false;
        }
    }

    private void loadSpreadData(Sheet sheet, boolean isControlLocked) {
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // rc and cc are the data-region sizes: header lengths minus the other axis's header dims.
        // For example, 11 total rows with 1 column-header row give 10 data rows.
        int rc = sheet.getMaxRowHeaderSize() - colDimSize;
        int cc = sheet.getMaxColHeaderSize() - rowDimSize;
        // Without every page dimension chosen, the whole data region is locked and no query runs.
        if (this.checkPageDimAllSelect(true)) { // 填充数据
            MultiDimQAStyleService.setDataCellLockStatus(new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY), sheet,getModelId());
            try {
                // Sets the "null_value_notupdate" ThreadCache flag for the rest of this request
                // before data is built.
                ThreadCache.put("null_value_notupdate", true);
                buildSpreadData(colDimSize, sheet.getMaxRowHeaderSize(), sheet, isControlLocked);
            } catch (MDQueryException exception) {
                // Trims the message to the span from the first localized start marker through two
                // characters past the end marker. The full exception message is used when either
                // marker is missing.
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg.indexOf(ResManager.loadKDString("在","MultiDimQueryAnalysisPlugin_33",
                        "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(ResManager.loadKDString("元素","MultiDimQueryAnalysisPlugin_34",
                        "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if(strStartIndex != -1 && strEndIndex != -1)
                result = msg.substring(strStartIndex,strEndIndex+2);
                getView().showTipNotification(result);
            }
        } else {
            new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY)
                    .lockCell(colDimSize, rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    /**
     * 获取下级
     *
     * @param r          行
     * @param c          列
     * @param memberMap  成员信息
     * @param isShowRow  是否为行
     * @param dimNum     维度编码
     * @return List<IDNumberTreeNode>
     */
    private List<IDNumberTreeNode> getShowChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
                                                 String dimNum) {
        // Finds the member by the id stored in the header cell.
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // 按ID找不到下级时按编码重新查找成员
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(getModelId());
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        Object filteragg = this.getView().getModel().getValue("filteragg");
        boolean filterAgg = false;
        if (filteragg != null) {
            filterAgg = Boolean.parseBoolean(filteragg.toString());
        }
        // Year and period dimensions drop their relative members (LastYear, CurrentYear,
        // LastPeriod, CurrentPeriod), so only concrete years and periods are expanded.
        if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
            // 年度维度过滤上年、今年
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastYear")
                            && !StringUtil.equals(child.getNumber(), "CurrentYear"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
            childs = childs.stream()
                    .filter(child -> !StringUtil.equals(child.getNumber(), "LastPeriod")
                            && !StringUtil.equals(child.getNumber(), "CurrentPeriod"))
                    .collect(Collectors.toList());
        } else if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            // Entity children pass through AnalyticsDimMemService.removeOrgCache first, then
            // "RateEntity" and every organization reported as disabled are dropped.
            AnalyticsDimMemService.removeOrgCache(getPageCache(), childs);
            List<Long> idList = AnalyticsDimMemService.getAnalyticsDimMemService()
                    .getDisableOrg(this.getView(), this.getPageCache(), getModelId(), null);
            childs = childs.stream().filter(n -> !StringUtil.equals(n.getNumber(), "RateEntity") && !idList.contains(n.getId()))
                    .collect(Collectors.toList());
        }
        // With "filteragg" on, members whose aggregation operator is SKIP are not shown.
        if (filterAgg) {
            childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt()))
                    .collect(Collectors.toList());
        }
        // Children are ordered by their dSeq sequence before paging.
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        // A double click shows at most one page of children. A "+" expansion shows all of them and
        // records their count as "openCount" in the parent's member map.
        if(isDoubleClick) {//双击展开下级，一页显示最大值
            childs = filterThresholdChilds(r,c,memberMap,isShowRow,childs);
        } else {//点击+展开，记录下级总数
            memberMap.put("openCount",childs.size());
        }
        // An empty result shows a tip, but the empty list is still returned;
        // getRowColIDNumberTreeNodes then returns null.
        if (childs.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("直接下级聚合算法是忽略，请切换维度成员后重试。", "MultiDimQueryAnalysisPlugin_53",
                            "fi-bcm-formplugin", new Object[0]));
        }
        return childs;
    }

    /**
     * 获取展开行或列成员
     *
     * @param sheet Sheet
     * @param r     行
     * @param c     列
     * @return IDNumberTreeNode[]
     */
    public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c) {
        // Builds, for each dimension of the clicked header, the member list for the new entries.
        // The expanded dimension gets its children and every other dimension gets the single
        // member already on the clicked row or column, so new rows copy those members.
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<IDNumberTreeNode>[] result = null;
        if (headObject != null) {
            // row true，col false
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            List<IDNumberTreeNode> idNumberTreeNodes = getShowChilds(r, c, memberMap, isRow, tuple.p2);
            // Named isleaf, but it is true when more than one child was found.
            boolean isleaf = idNumberTreeNodes.size() > 1;
            if (!idNumberTreeNodes.isEmpty()) {
                result = new List[dimNums.size()];
                // In the row header the dimension index is the column of the cell; in the column
                // header it is the row.
                int index = isRow ? c : r;
                for (int i = 0; i < result.length; i++) {
                    if (i == index) {
                        result[i] = idNumberTreeNodes;
                    } else {
                        String dimNum = dimNums.get(i);
                        // When opened with the "openFirstOrg" parameter, the process dimension is
                        // fixed to member "Rpt" if at most one child was found. The audit-trial
                        // dimension is fixed to "ATTotal"; an unknown member leaves its slot null.
                        if(getFormCustomParam("openFirstOrg") != null && PresetConstant.PROCESS_DIM.equalsIgnoreCase(dimNum) && !isleaf) {//流程维默认取Rpt
                            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getModelNumber(), "Rpt");
                            if(node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        } else if(getFormCustomParam("openFirstOrg") != null && PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(dimNum)){
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                                    "ATTotal");
                            if(node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        }
                        else {
                            Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                            IDNumberTreeNode node = MemberReader.findMemberById(getModelId(),
                                    DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                                    MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
                            if (node != null) {
                                result[i] = Collections.singletonList(node);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 从已经展开的过滤下阈值范围内的节点
     * @param r 初始选中行
     * @param c 初始选中列
     * @param memberMap 成员行列信息
     * @param isShowRow 是否行维度
     * @param childs 展开所有下级
     * @return 阈值范围内的下级
     */
    private List<IDNumberTreeNode> filterThresholdChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, List<IDNumberTreeNode> childs) {
        Sheet sheet = getEffectiveSheet();
        // The page size depends on the opposite header: expanding rows uses the column count, so
        // that inserted entries times that count stay within 1,000,000 cells.
        int exitRowOrColSize =isShowRow ? sheet.getMaxColHeaderSize() :sheet.getMaxRowHeaderSize();
        // "solution_currentcell" is the paging cursor: 0 means the first page, otherwise one more
        // than the number of children already shown.
        int row = MDQADataQueryHelper.getValue(memberMap,"solution_currentcell",0);
        // Example: 200 columns give 5000 children per page; the page size is at least 1.
        int size = (int)Math.floor(1000000/exitRowOrColSize);
        if(size == 0)size=1;
        boolean isFirst = row == 0;
        int count = row;
        List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
        int start = row;
        if(row != 0) {
            start = row-1;
        }
        // When more children remain than fit, one page starting at start is taken and the cursor
        // is advanced. With 12000 children and pages of 5000, pages cover 0-4999 (cursor 5001),
        // then 5000-9999 (cursor 10001).
        if(childs.size() > start+size) {
            for(int i = start; i < start+size; i++) {
                IDNumberTreeNode idNumberTreeNode = childs.get(i);
                nodeList.add(idNumberTreeNode);
            }
            childs = nodeList;
            count = isFirst ? childs.size()+1 : count + childs.size();
            memberMap.put("solution_currentcell",count);
        } else {
            memberMap.remove("solution_currentcell");
            count = childs.size();
            if(!isFirst) {
                for(int i = start; i < count; i++) {
                    IDNumberTreeNode idNumberTreeNode = childs.get(i);
                    nodeList.add(idNumberTreeNode);
                }
                childs = nodeList;
            }
        }
        // The first page writes its count into the member's own "openCount". A later page adds its
        // size to the original parent's count through fillMoreCellOpenCount.
        if(isFirst) {
            memberMap.put("openCount",count);
        }else {
            fillMoreCellOpenCount(sheet,MDQADataQueryHelper.getValue(memberMap,"openParent",""),isShowRow,r,c,childs.size());
        }
        return childs;
    }

    /**
     * 双击“更多”展开后，累加父节点的展开数量
     * @param sheet
     * @param openParent
     * @param isRow
     * @param r
     * @param c
     * @param count
     */
    private void fillMoreCellOpenCount(Sheet sheet, String openParent, boolean isRow, int r, int c, int count) {
        // Scans header entries before the clicked one for the first whose "cellFlag" equals
        // openParent, the parent that started the paging.
        Header header = sheet.getHeader(isRow);
        String dimNum = header.getDimNums().get(isRow ? c : r);
        HeadObject headObject;
        Map<String, Object> sMap;
        int end = isRow ? r : c;
        for(int i = 0; i < end; i++) {
           headObject = header.get(i, false);
            if (headObject == null) {
              continue;
            }
            // 父行或列
            sMap = headObject.getSingleDimMember(dimNum);
            if(MDQADataQueryHelper.getValue(sMap,"cellFlag","").equals(openParent)) {
                // The parent's count grows by this page's size, and its index is stored in
                // ThreadCache so expandRowOrColDimMems can update counts from that parent.
                sMap.put("openCount",count+MDQADataQueryHelper.getValue(sMap,"openCount",0));
                ThreadCache.put("trueparentshowmoreindex",i);
                break;
            }
        }
    }

    /**
     * 展开到x级成员
     *
     * @param sheet 表示
     * @param map   维度成员信息
     * @param r     行
     * @param c     列
     * @param isRow 是否为行
     * @param x     展开级次
     */
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow,
                                              int x) {
        // Expands one level first. When the member sits at level x-1 that already reaches the
        // target, so the method stops.
        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);
        int insertCount = expandRowOrColDimMems(sheet, r, c, false, true, x, map, isRow);
        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            // Walks the entries just inserted. end grows as nested expansions insert more, so
            // grandchildren placed right after their parent are visited by the same loop, giving a
            // depth-first expansion.
            int start = (isRow ? r : c) + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            int index = isRow ? c : r;
            String dimNum = dimNums.get(index);
            HeadObject headObject;
            for (int i = start; i < end + 1; i++) {
                headObject = header.get(i, false);
                if (headObject == null) {
                    continue;
                }
                Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                // 去空格
                value = value.replaceAll("^[\u3000 ]+", "");
                int level = MDQADataQueryHelper.getValue(sMap, "level", 0);
                // -9999代表展开所有下级,所以里面加或
                if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                    int rIndex = isRow ? i : r;
                    int cIndex = isRow ? c : i;
                    int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false,
                            false, x, sMap, isRow);
                    if (addSzie > 0) {
                        end += addSzie;
                        insertCountSum += addSzie;
                        // Each nested insert also grows the open counts of the ancestors from the
                        // clicked entry onward.
                        MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                    }
                }
            }
        }
        // 因为是树形排序的，所以通过父节点最后循环改掉父节点的groups结束位置
        if (x != -9999 && x != -8888) {
            // 改完父节点的groups需要更新openCount
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);
        }
    }

    private int expandRowOrColDimMems(Sheet sheet, int r, int c, boolean isNeedLoadDta,
                                      boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
        // Inserts the children of one header member into the model and the client, restyles the
        // new block and, when asked, loads its data. Returns the number of inserted entries, or 0
        // when nothing was inserted.
        Header header = sheet.getHeader(isRow);
        int index;
        if (isRow) {
            index = r;
        } else {
            index = c;
        }
        int dimSize = header.getDimNums().size();
        HeadObject headObject = header.get(index, false);
        // Expansion needs a member for every dimension on that header entry; otherwise a tip is
        // shown and 0 returned.
        if (headObject != null && dimSize == headObject.size()) {

            // Captured before children are read: a non-zero cursor means this expansion starts
            // from a "more" cell.
            boolean isMoreCell = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) != 0;
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);

            String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");
            List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c);
            // No children: "openCount" is set to 0 so collapse logic sees nothing to fold.
            if (dimAndMember == null) {
                memberMap.put("openCount", 0);
                return 0;
            }
            // Evaluated after the children were read, because paging may have set the cursor.
            // False means this page was cut short and a new "more" cell must follow the inserted
            // block.
            boolean flag = (MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) == 0);

            int insertCount = MultiDimQAStyleService.insertSpaceRowOrCol(
                    getClientViewProxy(), SPREADKEY, dimAndMember, r, c, sheet, isRow, flag);
            // The prefix flips from "+  " to "-  " in the member map, the model cell and the
            // client cell together.
            String newCellValue = value.replace("+  ", "-  ");
            memberMap.put("msv", newCellValue);
            sheet.getCell(r, c).setValue(newCellValue);
            invoker.updataValue(r, c, newCellValue);
            invoker.setBatch(true);
            addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker, isRow);
            if (!flag) {
                MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
            }
            if (updateParent) {
                int ctIndex = isRow ? r : c;
                int x_cell = Integer.parseInt(memberMap.get("level").toString());
                // Both sentinels refresh counts separately. From a "more" cell the original parent
                // (index saved in ThreadCache) gets insertCount - 1; otherwise the member's own
                // openCount is applied.
                if(x == -9999 || x == -8888) {//展开所有下级独立刷新openCount
                    Map<String, Object> moreMap = new HashMap<>(16);
                    int count;
                    if(isMoreCell) {// 更多
                        ctIndex = (Integer) ThreadCache.get("trueparentshowmoreindex");
                        moreMap = MDQADataQueryHelper.getSingleDimMemPair(isRow ? ctIndex : r, isRow ? c : ctIndex, sheet).p1;
                        count = insertCount-1;
                    }else {// 展开父不是更多
                        moreMap = memberMap;
                        count = MDQADataQueryHelper.getValue(moreMap,"openCount",0);
                    }
                    MDQADataQueryHelper.updateParenOpenRowCount(header, moreMap, count, true, ctIndex);
                }
                // When the member is one level above the target, its ancestors are credited with
                // exactly the entries inserted here.
                if (x_cell == x - 1) {
                    MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, insertCount, true, ctIndex);
                }
            }
            // Number of rows selected when the action began (from cellSelectEvent, or 1 by
            // default); it shifts where the new row block is locked.
            int jumpCount = (Integer)SearchHelper.getObjectCache(getView(), "cellSelectRow");
            // New rows get locked gray header cells and unstyled data cells; new columns get 150
            // px width, locked gray header cells and unstyled data cells.
            if (isRow) {
                invoker.lockCell(r + jumpCount, 0, insertCount, dimSize);
                MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize,
                        "#D9D9D9", false);
                invoker.clearCellsStyle(r + jumpCount, dimSize, insertCount, (sheet.getMaxColHeaderSize() - dimSize));
            } else {
                List<Integer> colIndexs = new ArrayList<>(16);
                for (int i = 0; i < insertCount; i++) {
                    colIndexs.add(i + c + 1);
                }
                invoker.setColumnsWidth(colIndexs, 150);
                invoker.lockCell(0, c + 1, dimSize, insertCount);
                MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1, dimSize, insertCount,
                        "#D9D9D9", false);
                invoker.clearCellsStyle(dimSize, (c + 1), (sheet.getMaxRowHeaderSize() - dimSize), insertCount);
            }
            // Data is loaded only when the caller asks for it and every page dimension has a
            // value; otherwise this step is skipped.
            if (!isNeedLoadDta || !this.checkPageDimAllSelect(false)) {
                // skip
            } else {
                int beginRow;
                int maxRowCount;
                // For rows only the inserted block is queried: r = 10, one selected row and 4
                // inserts give rows 11 to 14, since buildSpreadData stops at maxRowCount - 1. New
                // columns cross every data row, so all rows are queried.
                if (isRow) {
                    beginRow = r + 1;
                    if (jumpCount > 1) {
                        beginRow += jumpCount - 1;
                    }
                    maxRowCount = insertCount + beginRow;
                } else {
                    beginRow = sheet.getHeader(!isRow).getDimNums().size();
                    maxRowCount = sheet.getMaxRowHeaderSize();
                }
                buildSpreadData(beginRow, maxRowCount, sheet, true);
                if (!flag) {
                    setStyleForlockMoreCell(memberMap, r, c, insertCount, sheet, isRow, invoker);
                }
            }
            // Sends the batch. The "more" cell being expanded is deleted only after the new block
            // exists.
            invoker.startToInvoke();
            if (isMoreCell) {
                deleteMoreCell(isRow, r, c, sheet);
            }
            return insertCount;
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("本行或本列有部分维度没有设置成员，请先给所有维度设置成员。",
                            "MultiDimQueryAnalysisPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        return 0;
    }


    /**
     * 删除“更多”单元格所在的行或列
     *
     * @param isRow 是否行
     * @param r     行
     * @param c     列
     * @param sheet 表格
     */
    private void deleteMoreCell(boolean isRow, int r, int c, Sheet sheet) {
        // Deletes the row or column in both the model and the client so their indexes stay
        // aligned.
        SpreadEasyInvoker e = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
        if (isRow) {
            sheet.delRow(r);
            e.batchDelRow(r, 1);
        } else {
            sheet.delColumn(c);
            e.batchDelCol(c, 1);
        }
    }

    private void setStyleForlockMoreCell(Map<String, Object> memberMap, int r, int c, int insertCount,
                                         Sheet sheet,
                                         boolean isRow, SpreadEasyInvoker invoker) {
        // The new "more" cell is the last inserted entry. In the row header it is indented two
        // steps deeper than the member ("ti" + 2), and its whole line is colored.
        int sr = isRow ? r + insertCount : 0;
        int sc = isRow ? 0 : c + insertCount;
        int rc = isRow ? 1 : sheet.getMaxRowHeaderSize();
        int cc = isRow ? sheet.getMaxColHeaderSize() : 1;
        if (isRow) {
            MultiDimQAStyleService.setIndent(invoker, sr, c, 1, 1,
                    MDQADataQueryHelper.getValue(memberMap, "ti", 0) + 2);
        }
        MultiDimQAStyleService.setCellBackColor(invoker, sr, sc, rc, cc, "#8594f0", false);
    }

    /**
     * 更新行列表头元素
     *
     * @param r            行
     * @param c            列
     * @param sheet        表格
     * @param dimAndMember 维度成员信息
     * @param invoker      调用接口
     * @param isRow        是否为行
     */
    private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet,
                                         List<IDNumberTreeNode>[] dimAndMember, SpreadEasyInvoker invoker, boolean isRow) {

        // start is the header index of the expanded entry and dimIdx the position of the expanded
        // dimension inside that header.
        int start, dimIdx;
        if (isRow) {
            start = r;
            dimIdx = c;
        } else {
            start = c;
            dimIdx = r;
        }

        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        String dimNum = dimNums.get(dimIdx);

        HeadObject headObject = header.get(start, true);

        Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
        String openParent;
        // Children added from a "more" cell keep the original parent's flag in "openParent", so
        // every page of children links to the same parent.
        if (MDQADataQueryHelper.isMoreCells(headObject)) {//双击更多选择父
            openParent = MDQADataQueryHelper.getValue(memMap, "openParent", null);
        } else {
            openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
        }
        Map<String, String> orgNameMap = new HashMap<>(16);
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            orgNameMap = getOrgNameMap(dimAndMember);
        }
        // 双击展开时超过单元格上限则提示
        if(ThreadCache.get("isDoubleClick") != null && AnalyticsSolutionHelper.checkSheetSize(dimAndMember,
                getEffectiveSheet(), isRow)){
            showMoreThanTips();
            return;
        }

        // New header objects are inserted after start. The returned count i bounds the range whose
        // header text is written and, for rows, indented.
        int i = MDQADataQueryHelper.buildRowColHeader(sheet, dimAndMember, isRow,
                orgNameMap, start + 1, false, openParent);
        MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, start, start + i,
                getModel().getValue("showtype").toString(), isRow);
        if (isRow) {
            MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
        }
    }

    @Override
    public void doubleClickLockedCell(int r, int c) {
        if (checkModel(true)) {
            return;
        }
        // Marks the request as a double click, which enables the cell-limit check, and defaults
        // the selected-row count to 1.
        ThreadCache.put("isDoubleClick", true);
        SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
        // Data-area cells only get a tip; header cells are expanded or collapsed after the
        // empty-sheet and no-data-filter checks.
        if (!doubleClickDataAreaCell(r, c)) {
            // 前台不校验，后台强管控是否为空sheet
            if (beforeCheckEmptySheet("doubleclicklockcell")) {
                return;
            }
            doubleClickRowColHeaderCell(r, c);
        }
    }


    //双击数据区单元格，提示不支持录入
    private boolean doubleClickDataAreaCell(int r, int c) {
        Sheet sheet = getEffectiveSheet();
        // Data cells cannot be edited here. A scaled unit asks the user to switch back to the base
        // unit; otherwise the style handle explains why the cell is locked.
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet)) {
            String msg = null;
            if ((Integer) sheet.getUserObject(DATAUNIT) != 0) {
                msg = ResManager.loadKDString("请切换元表再录入数据。", "MultiDimQueryAnalysisPlugin_37",
                        "fi-bcm-formplugin", new Object[0]);
            }
            if (StringUtils.isEmpty(msg)) {
                msg = getMDQueryAnalysisStyleHandle().getLockMsg(r, c);
            }
            getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * 构建表格
     */
    private int buildTable(DynamicObjectCollection dimList, boolean isRow, long modelId, int otherDimSize) {
        // Returns the number of header entries built, or 0 after a tip when members are missing,
        // the cell limit is hit or header building fails. The size check throws instead of
        // returning.
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getAllDimMemberInfo(dimList, isRow, modelId, getPageCache(), getView());
        if (checkRowColNotExitMember(dimList, dimAndMember, true, isRow)) {
            return 0;
        }
        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, getEffectiveSheet(), isRow)) {
            showMoreThanTips();
            return 0;
        }
        try {
            return MDQADataQueryHelper.buildRowColHeader(getEffectiveSheet(), dimAndMember, isRow,
                    getOrgNameMap(dimAndMember), otherDimSize, true, null);
        } catch (Exception e) {
            getView().showTipNotification(
                    ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。", "MultiDimQueryAnalysisPlugin_36",
                            "fi-bcm-formplugin", new Object[0]));
            return 0;
        }
    }

    /**
     * 根据页面维的年度和期间获取组织成员的名称
     *
     * @param dimAndMember dimAndMember
     * @return 组织成员的名称
     */
    private Map<String, String> getOrgNameMap(List<IDNumberTreeNode>[] dimAndMember) {
        Set<String> orgNums = new HashSet<>(16);
        // Each list holds one dimension's members, so scanning stops at the first non-entity node;
        // only entity lists are collected in full.
        for (List<IDNumberTreeNode> nodeList : dimAndMember) {
            for (IDNumberTreeNode node : nodeList) {
                if (!DimTypesEnum.ENTITY.getNumber().equals(node.getDimNumber())) {
                    break;
                }
                orgNums.add(node.getNumber());
            }
        }
        Map<String, Object> yearPeriodMap = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getYearPeriodMap(getView(), getPageCache(), getModelId(), null);
        // Names versioned by year and period are fetched only for entity members, and only when
        // year and period are page dimensions; otherwise no names are supplied.
        if (!orgNums.isEmpty() && (Boolean) yearPeriodMap.get("isInPageDim")) {
            return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()),
                    orgNums.stream().collect(Collectors.toList()),
                    yearPeriodMap.get("year").toString(),
                    yearPeriodMap.get("periodNum").toString(),
                    LongUtil.toLong(yearPeriodMap.get("sceneId")));
        }
        return new HashMap<>(16);
    }


    /**
     * 构建数据
     *
     * @param beginRow        开始行
     * @param maxRowCount     最大行数
     * @param sheet           表格
     * @param isControlLocked true：数据区所有单元格锁定；false：数据区所有单元格解除锁定
     */
    private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
        // Queries with filters taken from the current headers (isRefreshAll true) and writes
        // values into rows beginRow through maxRowCount - 1.
        List<Map<String, Object>> cellValues = MDQADataQueryHelper
                .updateCellValues(queryData(null, null, true), sheet, beginRow, maxRowCount - 1,
                        false);
        MultiDimQAStyleService.setSpreadStyleForCellValue(getClientViewProxy(), SPREADKEY, sheet, cellValues);

        //重置shee 后切换元表置灰
        if (isControlLocked) {
            getMDQueryAnalysisStyleHandle().statusControl();
            String key=getPageCache().get(DATAUNIT) == null ? "btn_unit0" : getPageCache().get(DATAUNIT);
            if(!"btn_unit0".equals(key))
            MultiDimQAStyleService.changeDataUnit(getView(),key,getEffectiveSheet(),false,new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY));
        }
        cacheSpreadModel();
    }

    private boolean checkRowColNotExitMember(DynamicObjectCollection rcDimList,
                                             List<IDNumberTreeNode>[] rcDimAndMember, boolean isNeedTips, boolean isRow) {
        // Returns true when the build must stop. An empty dimension list names the missing axis; a
        // null member list means no data; an empty list names the dimension without members.
        if (CollectionUtils.isEmpty(rcDimList)) {
            String s= isRow ? ResManager.loadKDString("行","MultiDimQueryAnalysisPlugin_52",
                    "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("列","MultiDimQueryAnalysisPlugin_57",
                    "fi-bcm-formplugin", new Object[0]);
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("缺失%1$s维，请重新设置%2$s维成员。","MultiDimQueryAnalysisPlugin_58",
                            "fi-bcm-formplugin", new Object[0]),s,s));
            return true;
        }
        String memIdName = isRow ? "rowdimid" : "columndimid";
        for (int i = 0; i < rcDimAndMember.length; i++) {
            if(rcDimAndMember[i] == null) {
                if (isNeedTips) {
                    getView().showTipNotification(
                            ResManager.loadKDString("本次查询无多维数据，请切换方案或修改维度成员后重试。", "MultiDimQueryAnalysisPlugin_56",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                return true;
            }
            if (rcDimAndMember[i].isEmpty()) {
                if (isNeedTips) {
                    getView().showTipNotification(
                            String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                                    "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[0]),
                                    rcDimList.get(i).getDynamicObject(memIdName).getString("name")));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 构建数据
     *
     * @param rowDimList   rowDimList
     * @param colDimList   colDimList
     * @param isRefreshAll true：按当前行列表头过滤；false：按行列维度成员过滤
     * @return 当前表头对应的数据
     */
    private Map<String, Object> queryData(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList,
                                          boolean isRefreshAll) {
        // With isRefreshAll false, filters come from the solution's row and column members;
        // firstFilterRCMember uses this before any headers exist.
        List<IDNumberTreeNode>[] rowDimAndMember = new List[0];
        List<IDNumberTreeNode>[] colDimAndMember = new List[0];

        // 构建所有数据
        if (!isRefreshAll) {
            rowDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                    .getAllDimMemberInfo(rowDimList, true, getModelId(), getPageCache(), getView());
            colDimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
                    .getAllDimMemberInfo(colDimList, false, getModelId(), getPageCache(), getView());
            if (checkRowColNotExitMember(rowDimList, rowDimAndMember, false, true)
                    || checkRowColNotExitMember(colDimList, colDimAndMember, false, false)) {
                return new HashMap<>(16);
            }
        }
        // 刷新行列表头
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService()
                .getRowColDimNumberList(getView(), getPageCache());
        // Queries every row and column dimension with the money field as the only measure.
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        List<String> dimNumberList = getDimNumberList(true);

        // 页面维成员为空或组织为根节点时不查询
        AtomicBoolean isBreak = new AtomicBoolean(false);
        AtomicLong mainOrgId = new AtomicLong(0L);
        // Each page dimension adds a filter on its member number. forEach cannot assign locals, so
        // AtomicBoolean stops later iterations, and return acts as continue.
        dimNumberList.forEach(e -> {
            if (isBreak.get()) {
                return;
            }
            DynamicObject dyo = (DynamicObject) getValue(e.toLowerCase(Locale.ENGLISH));
            if (dyo == null) {
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                                "MultiDimQueryAnalysisPlugin_35", "fi-bcm-formplugin", new Object[0]),
                                MemberReader.getDimNumberMapNameById(getModelId()).get(e)));
                isBreak.set(true);
                return;
            }
            String number = dyo.getString("number");
            queryInfo.addFilter(e, new String[]{number});
            // The entity's id becomes the main organization id of the query. The root member
            // "Entity" stops the query and an empty map is returned.
            if (DimTypesEnum.ENTITY.getNumber().equals(e)) {
                mainOrgId.set(dyo.getLong("id"));
                if ("Entity".equals(number)) {
                    isBreak.set(true);
                }
            }
        });
        if (isBreak.get()) {
            return new HashMap<>(16);
        }
        if (isRefreshAll) {
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getRowHeader(), false);
            MDQADataQueryHelper.addRCFilterFromHeader(queryInfo, getEffectiveSheet().getColHeader(), false);
        } else {
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, rowDimAndMember);
            MDQADataQueryHelper.addRCFilterFromMember(queryInfo, colDimAndMember);
        }

        // After row and column filters are added, a single entity filter of exactly ["Entity"]
        // also returns empty; only the first entity filter is examined.
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            if (!DimTypesEnum.ENTITY.getNumber().equals(filterItem.getName())) {
                continue;
            }
            List<String> values = filterItem.getValues();
            if (values != null && values.size() == 1 && values.contains("Entity")) {
                return new HashMap<>(16);
            }
            break;
        }
        return DCQueryHelper.queryData(queryInfo, MemberReader.findModelNumberById(getModelId()), mainOrgId.get(),
                null, true);
    }

    /**
     * 是否打开过滤无数据的行或列维度成员
     */
    private boolean isOpenFliterNoDataMmeber() {
        // Only a Boolean true enables no-data filtering; null or any other value counts as off.
        Object value = this.getModel().getValue("filternodatamember");
        return value instanceof Boolean && (Boolean)value;
    }

    /**
     * 打开Sheet第一次过滤行列维外无数据的行或列维选项
     */
    private void firstFilterRCMember(DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        if (isOpenFliterNoDataMmeber()) {
            // Runs only with no-data filtering on. Cached member lists are dropped, data is
            // queried for the solution's members, and the members that hold data are collected per
            // dimension.
            AnalyticsDimMemService.clearRowColMemberThreadCache();
            Map<String, Object> data = queryData(rowDimList, colDimList, false);
            Map<String, List<String>> exitDataMap = new HashMap<>(16);
            if (data != null && !data.isEmpty()) {
                List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService()
                        .getRowColDimNumberList(getView(), getPageCache());
                // 获取有数据的维度成员
                exitDataMap = MDQADataQueryHelper.getExitDataDimMembers(data, rowColDims);
            }

            // 过滤无数据的行维度成员
            AnalyticsDimMemService service = AnalyticsDimMemService.getAnalyticsDimMemService();
            // The member arrays for both axes are read again and passed with the data map to
            // filterNoDataRCMember.
            List<IDNumberTreeNode>[] rowDimAndMember = service.getAllDimMemberInfo(rowDimList, true, getModelId(),
                    getPageCache(), getView());
            List<IDNumberTreeNode>[] colDimAndMember = service.getAllDimMemberInfo(colDimList, false, getModelId(),
                    getPageCache(), getView());
            service.filterNoDataRCMember(exitDataMap, rowDimAndMember, true);
            service.filterNoDataRCMember(exitDataMap, colDimAndMember, false);
        }
    }

    /**
     * 初始化Spread的监听
     */
    private void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, this::cellSelectEvent);
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueBeforeEvent);
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::updateValueAfterEvent);
    }

    /**
     * 数据区只允许录入数值，文本类型的单元格允许录入文本
     */
    private void updateValueBeforeEvent(NotifyEvent event) {
        // Runs before a typed value is stored, and only for data-area cells.
        Cell cell = (Cell) event.getSource();
        Sheet sheet = getEffectiveSheet();
        int row = cell.getRow();
        int col = cell.getCol();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            boolean isTxtType = false;
            DataTypeEnum cellDataType = getCellDataType(sheet, row, col);
            isTxtType = DataTypeEnum.TXT == cellDataType;
            Variant val = new Variant(event.getParam());
            // Text cells accept any non-null input as text and pass it on as the checked value.
            if (isTxtType && !val.isNull()) {// 录入文本
                String value = String.valueOf(val.getValue());
                cell.setValue(value);
                event.setCheckParam(value);
                return;
            }
            // Non-numeric input in a numeric cell is cancelled and the cell cleared in model and
            // client. The warning shows only once (see unNumTip); null input passes, so clearing a
            // value is allowed.
            if (!val.isNull() && !val.isNumber()) {// 不可以录入非数值内容
                event.setCancel(true);
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(
                        Lists.newArrayList(packedUpdateCellMap(row, col, null)));
                if (!unNumTip) {
                    unNumTip = true;
                    String message = ResManager.loadKDString("不支持填入非数值内容!", "MultiDimQueryAnalysisPlugin_42", "fi-bcm-formplugin", new Object[0]);
                    getView().showTipNotification(message);
                }
                return;
            }
        }
    }

    // 获取该单元格的类型
    private DataTypeEnum getCellDataType(Sheet sheet, int row, int col) {
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        //获取页面维与成员信息
        Map<String, String> pageDim2mem = new HashMap<>(10);
        // "dim2mem" holds the page-dimension members recorded by buildPageDim.
        Object common = sheet.getUserObject().get("dim2mem");
        if (common instanceof Map) {
            pageDim2mem.putAll((Map<String, String>) common);
        }

        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();

        Map<String, String> rowColDim2Mem = new HashMap<>(10);
        HeadObject rowMem = rowHeader.get(row, false);
        HeadObject colMem = colHeader.get(col, false);
        rowColDim2Mem.putAll(rowMem.getCombineMap(rowDims));
        rowColDim2Mem.putAll(colMem.getCombineMap(colDims));

        // Page dimensions are merged last, so they override any same-named entry from the row or
        // column header.
        rowColDim2Mem.putAll(pageDim2mem);

        Long modelId = LongUtil.toLong(sheet.getUserObject().get("modelId"));
        return CellDataTypeUtil.getCellDataType(modelId, rowColDim2Mem, dataTypeMap);
    }

    private void cellSelectEvent(NotifyEvent event) {
        if (checkModel(false)) {
            return;
        }
        SpreadPostDataInfo selectCell = (SpreadPostDataInfo) event.getSource();
        // Records how many rows are selected, for later expansions, then refreshes the status bar
        // and, if it is open, the analysis helper.
        SearchHelper.setObjectCache(getView(), "cellSelectRow", selectCell.getSelRows().size());
        //重设状态栏
        setReportStatusBar();
        openAnalysisHelperView(true);
    }

    /**
     * 修改数据后异步刷新表格关联数据
     *
     * @param event 修改数据成功后的事件
     */
    public void updateValueAfterEvent(NotifyEvent event) {
        Cell cell = (Cell) event.getSource();
        Object value = cell.getValue();
        int r = cell.getRow();
        int c = cell.getCol();
        String dimNum = null;
        Sheet sheet = getEffectiveSheet();
        PositionTypeEnum positionTypeEnum = MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet);
        // Text typed into a header cell is resolved to a member using the current display mode; an
        // unknown name gives a tip. A changed data cell only sets the modified field.
        if (PositionTypeEnum.ONROW == positionTypeEnum) {
            dimNum = sheet.getRowHeader().getDimNums().get(c);
        } else if (PositionTypeEnum.ONCOL == positionTypeEnum) {
            dimNum = sheet.getColHeader().getDimNums().get(r);
        }
        else if (PositionTypeEnum.ONCROSS == positionTypeEnum && cell.isChangeVal()) {
            isModified = true;
        }
        if (value != null && StringUtils.isNotEmpty(dimNum)) {
            String showType = getModel().getValue(SHOWTYPE).toString();
            long memberId = AnalyticsSolutionService.getAnalyticsSolutionService()
                    .getMemberIdByName(showType, dimNum, value.toString(), getModelId());
            if (memberId > 0L) {
                showF7CellValue(getModelId(), r, c, sheet, sheet.getColHeader().getDimNums().size(), memberId, dimNum,
                        PositionTypeEnum.ONROW == positionTypeEnum);
                cacheSpreadModel();
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("当前维度成员不存在。", "MultiDimQueryAnalysisPlugin_43",
                                "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Propagates the modified field after each spread event so the cache and designer form
        // learn about edits.
        if (isModified) {
            setModified(true);
        }
    }

    /**
     * 维度信息
     */
    public void fetchCellInfo() {
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        // "infoText" holds the formatted dimension summary built by
        // MDQADataQueryHelper.getCellInfo.
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }

    /**
     * 展示提示信息
     *
     * @param cellInfo Map<String, Object>
     * @return true展示
     */
    private boolean showTips(Map<String, Object> cellInfo) {
        boolean isBreak = false;
        // null means the selection is outside the data area and an empty map means incomplete
        // members. True tells the caller to stop.
        if (cellInfo == null) {
            isBreak = true;
            getView().showTipNotification(
                    ResManager.loadKDString("请选择数据区域的单元格。",
                            "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
        } else if (cellInfo.isEmpty()) {
            isBreak = true;
            getView().showTipNotification(
                    ResManager.loadKDString("维度成员组合不全，不能执行操作。",
                            "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
        }
        return isBreak;
    }

    /**
     * 报表计算
     */
    public void execcalculate() {
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo
                .get("dimNumber2MembNumber");
        // Calculation needs an entity member; the summary keys members by dimension number.
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(
                    ResManager.loadKDString("维度成员组合不全，不能执行操作。",
                            "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calculateResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 获取当前选中单元格的维度汇总信息
     *
     * @return 维度信息
     */
    private Map<String, Object> getCellInfo() {
        SpreadSelector selector = getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Uses the first selected cell with the page-dimension members as context.
        return getCellInfo(r, c, getPageDimValueNumberMap());
    }

    /**
     * 设置状态栏内容
     *
     */
    private void setReportStatusBar() {
        StatusBarModel statusBarModel = new StatusBarModel();
        SpreadSelector spreadSelector = getSpreadSelector();
        int r = spreadSelector.getStartRow();
        int c = spreadSelector.getStartCol();
        String msg = "";
        // -1 means nothing is selected, and the status text is then blank.
        if (r != -1 && c != -1) {
            Sheet sheet = getEffectiveSheet();
            Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), sheet.getRowHeader(),
                    sheet.getColHeader(), r, c, getPageDimValueNumberMap(), true, "：", "，", false, true);
            if (cellInfo != null && cellInfo.get("infoText") != null) {
                msg = cellInfo.get("infoText").toString();
            }
        }
        statusBarModel.setCellNameStr(msg);
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREADKEY, statusBarModel);

    }

    /**
     * 获取维度汇总信息
     *
     * @param r            行
     * @param c            列
     * @param pageDimMap   页面维度
     * @return 维度信息
     */
    private Map<String, Object> getCellInfo(int r, int c, Map<String, String> pageDimMap) {
        return MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet(), r, c, pageDimMap, null);
    }

    /**
     * 智能合并
     */
    public void onekeymerge() {
        Map<String, Object> cellInfo = getCellInfo();
        if (showTips(cellInfo)) {
            return;
        }
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        // Like execcalculate, a merge needs an entity member in the cell's dimension combination.
        String orgNumber = dimNumber2MembNumber.get("Entity");
        if (StringUtils.isEmpty(orgNumber)) {
            getView().showTipNotification(ResManager.loadKDString("维度成员组合不全，不能执行操作。", "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 获取页面维度上成员
     *
     * @return Map<String, DynamicObject>
     */
    private Map<String, DynamicObject> getPageDimMemDyoMap() {
        Map<String, DynamicObject> map = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList();
        // Element signs are lowercased dimension numbers, and dimMap maps them back to real
        // dimension numbers used as keys.
        Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        for (Element e : pageDimElementList) {
            String sign = e.getSign();
            DynamicObject col = (DynamicObject) getValue(sign);
            if (col != null) {
                map.put(dimMap.get(sign), col);
            }
        }
        return map;
    }

    /**
     * 获取页面维度上的成员
     *
     * @return Map<String, String>
     */
    private Map<String, String> getPageDimValueNumberMap() {
        Map<String, String> pageDimMap = new HashMap<>(16);
        // Entity numbers are rebuilt as "parent_member"; for example, parent "P01" and member
        // "E01" give "P01_E01". This restores the prefix that getValue strips.
        this.getPageDimMemDyoMap().forEach((k, v) -> {
            if (v != null) {
                String memberNumber = v.getString("number");
                if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
                    if (v.getDynamicObject("parent") instanceof DynamicObject) {
                        memberNumber = String.join("_", v.getDynamicObject("parent").getString("number"), memberNumber);
                    }
                }
                pageDimMap.put(k, memberNumber);
            }
        });
        return pageDimMap;
    }

    /**
     * 获取页面上的过滤维度和绑定的成员
     *
     * @return Map<String, Pair < Long, String>>
     */
    public Map<String, Pair<Long, String>> getPageDimParam() {
        // Keyed by dimension number, with the member id and number as the pair; unselected
        // dimensions are left out.
        Map<String, Pair<Long, String>> pageDimParamMap = new HashMap<>(16);
        for (Element e : getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList()) {
            DynamicObject mem = (DynamicObject) getValue(e.getSign());
            if (mem != null) {
                DynamicObject dim = (DynamicObject) mem.get("dimension");
                Pair<Long, String> pair = Pair.onePair(mem.getLong("id"), mem.getString("number"));
                pageDimParamMap.put(dim.getString("number"), pair);
            }
        }
        return pageDimParamMap;
    }

    /**
     * 分析助手
     */
    private void openAnalysisHelperView(boolean isCellSelect) {
        // With isCellSelect true the helper is only refreshed if already open; with false it is
        // opened when absent.
        String pageId = getPageCache().get("AnalysisHelperPageId");
        if (pageId == null && isCellSelect) {
            return;
        }
        IFormView helperView = null;
        // The helper's view is looked up on this view and then on the main view; a failed lookup
        // counts as not open.
        if (StringUtils.isNotEmpty(pageId)) {
            try {
                helperView = getView().getView(pageId);
                if (helperView == null) {
                    helperView = getView().getMainView().getView(pageId);
                }
            } catch (Exception e) {
                // 分析助手页面不可用时按未打开处理
            }
        }
        //如果AnalysisHelperView不存在且选中,则退出
        if (helperView == null && isCellSelect) {
            getPageCache().remove("AnalysisHelperPageId");
            return;
        }
        //AnalysisHelperView不存在时需要打开
        boolean isOpenAnalysisHelper = helperView == null;
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        Map<String, String> pageDimMap = getPageDimValueNumberMap();
        // null from resolveDimMembers means a tip was already shown, so nothing else happens.
        String errorMsg = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, pageDimMap);
        if (errorMsg == null) {
            return;
        }
        if (StringUtils.isEmpty(errorMsg)) {
            // Permission check when cells resolved cleanly. The last argument is true when entity,
            // process or currency is missing from the page dimensions; failure throws only when
            // opening.
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(
                    new QueryStatusCommandInfo(MemberReader.findModelNumberById(getModelId())),
                    pageDimMap, selectedCellsInfoMap,
                    !pageDimMap.containsKey(DimTypesEnum.ENTITY.getNumber())
                            || !pageDimMap.containsKey(DimTypesEnum.PROCESS.getNumber())
                            || !pageDimMap.containsKey(DimTypesEnum.CURRENCY.getNumber()));
            if (StringUtils.isNotEmpty(errorMsg) && isOpenAnalysisHelper) {
                throw new KDBizException(errorMsg);
            }
        }
        // p1 is false when more dimensions vary across the selected cells than the helper handles;
        // p2 lists the varying dimensions.
        Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap, getModelId());
        Sheet effectiveSheet = getEffectiveSheet();
        int unit = (Integer) effectiveSheet.getUserObject("dataunit"); // 0：元表态 3:千  4：万 6：百万 8：亿
        // A new helper floats at the bottom right and receives the serialized cell map, varying
        // dimensions, header dimensions, unit and model id as custom parameters.
        if (isOpenAnalysisHelper) {   //打开分析助手，并设置参数
            if (!checkResult.p1) {
                getView().showTipNotification(
                        ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251",
                                "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Sheet sheet = getEffectiveSheet();
            List<String> rowColDimNumberList = new ArrayList<>(16);
            rowColDimNumberList.addAll(sheet.getRowHeader().getDimNums());
            rowColDimNumberList.addAll(sheet.getColHeader().getDimNums());
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Floating);
            param.setFormId("bcm_analysis_helper");
            String newPageId = getPageIdAndCache(getPageCache(), "bcm_analysis_helper");
            getPageCache().put("AnalysisHelperPageId", newPageId);
            param.setPageId(newPageId);
            OpenStyle openStyle = param.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            param.setCustomParam("changeDim", checkResult.p2);
            param.setCustomParam("isMutilchangeDim", !checkResult.p1);
            param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
            param.setCustomParam("unit", String.valueOf(unit));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            getView().showForm(param);
        } else {
            // An open helper gets updated parameters, including any error message, and a "refresh"
            // message carrying isCellSelect.
            CommandParam com1 = new CommandParam("bcm_analyticssolutiondata", "bcm_analysis_helper", "refresh", isCellSelect);
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !checkResult.p1);
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2);
            helperView.getFormShowParameter().setCustomParam("unit", String.valueOf(unit));
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg);
            sendMsg(getView(), com1);
        }
    }

    /**
     * 校验选中的单元格是否合理，且转化为合理的数据格式
     * 1.单元格必须包含完整的成员;2.区域内的所有单元格，成员都一样；
     * <p>
     * return null: 通知已经发出,错误消息在此处;
     * return "": 无错误;
     * return 其他: 返回错误消息,供其他地方通知;
     */
    private String resolveDimMembers(boolean isOpenAnalysisHelper,
                                     Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> pageDimMap) {
        String errorMsg = "";
        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        // Several disjoint selections are read from getSelections; otherwise the rectangle from
        // start to end cell is walked. The first error stops the walk.
        if (!CollectionUtils.isEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                String processCellsInfo = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap,
                        selection.get("row"), selection.get("col"), pageDimMap);
                if (Objects.isNull(processCellsInfo)) {
                    return null;
                }
                if (StringUtils.isNotEmpty(processCellsInfo)) {
                    errorMsg = processCellsInfo;
                    break;
                }
            }
            return errorMsg;
        }
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1 && !StringUtils.isNotEmpty(errorMsg); i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                String processCellsInfo = resolveDimMembers(isOpenAnalysisHelper, selectedCellsInfoMap, i, j, pageDimMap);
                if (Objects.isNull(processCellsInfo)) {
                    return null;
                }
                if (StringUtils.isNotEmpty(processCellsInfo)) {
                    errorMsg = processCellsInfo;
                    break;
                }
            }
        }
        return errorMsg;
    }

    private String resolveDimMembers(boolean isOpenAnalysisHelper,
                                     Map<String, Map<String, String>> selectedCellsInfoMap, int r, int c, Map<String, String> pageDimMap) {
        String errorMsg = "";
        // Each valid cell is added under its spreadsheet-style position, mapping to its
        // dimension-to-member map. When the helper is already open, errors are returned instead of
        // shown.
        Map<String, Object> cellInfo = getCellInfo(r, c, pageDimMap);
        if (cellInfo == null) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择数据区域的单元格。",
                                "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("请选择数据区域的单元格。",
                    "MultiDimQueryAnalysisPlugin_25", "fi-bcm-formplugin", new Object[0]);
        }
        if (cellInfo.isEmpty()) {
            if (isOpenAnalysisHelper) {
                getView().showTipNotification(
                        ResManager.loadKDString("维度成员组合不全，不能执行操作。",
                                "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]));
            }
            return isOpenAnalysisHelper ? null : ResManager.loadKDString("维度成员组合不全，不能执行操作。",
                    "MultiDimQueryAnalysisPlugin_51", "fi-bcm-formplugin", new Object[0]);
        }
        selectedCellsInfoMap.put(ExcelUtils.xy2Pos(r, c), (LinkedHashMap) cellInfo.get("dimNumber2MembNumber"));
        return errorMsg;
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        // Only header cells map to a dimension; other cells do nothing.
        String dimNum = MDQADataQueryHelper.getDimNum(getEffectiveSheet(), row, col);
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", dimNum);
        // Loads the dimension record and opens a single-member selector; the pick returns through
        // closedCallBack as "cellf7callback".
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel", new QFilter[]{filter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),
                this.getModel(), getModelId(), dimObj.getLong("id"), "cellf7callback", null, true);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        f7.setCustomData(customParam);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayAllFyOrPeriodMemb(false);
        f7.click();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        // Lookups search the member entity of the cell's dimension, limited to the current model.
        String dimNum = MDQADataQueryHelper.getDimNum(getEffectiveSheet(), args.getR(), args.getC());
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", getModelId());
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), SPREADKEY, entity, args, qFilter);
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Sheet sheet = getEffectiveSheet();
        String dimNum = MDQADataQueryHelper.getDimNum(sheet, arg.getR(), arg.getC());
        if (StringUtils.isEmpty(dimNum)) {
            return;
        }
        long modelId = getModelId();
        int colDimSize = sheet.getColHeader().getDimNums().size();
        // Rows at or below the column-header rows belong to the row header.
        boolean isRow = arg.getR() >= colDimSize;
        long memberId = arg.getId();
        showF7CellValue(modelId, arg.getR(), arg.getC(), sheet, colDimSize, memberId, dimNum, isRow);
        // After filling the cell, the header line is checked for a complete member set.
        AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, isRow, arg.getR(), arg.getC());
    }

    /**
     * 将选中的成员回填到行列表头单元格，维度成员完整时刷新数据
     */
    private void showF7CellValue(long modelId, int r, int c, Sheet sheet, int colDimSize, Long memberId, String dimNum, boolean isRow) {
        // cur and cuc mark where the data line of the edited header entry starts: for a row (r,
        // rowDimSize), for a column (colDimSize, c). The lock span covers that single line.
        int max = isRow ? sheet.getMaxRowHeaderSize() : sheet.getMaxColHeaderSize();
        int start = isRow ? r : c;
        Header rHeader = sheet.getRowHeader();
        Header cHeader = sheet.getColHeader();
        int rDimSzie = rHeader.getDimNums().size();
        // 只能锁定数据区的单元格
        int cur = isRow ? r : colDimSize;
        int cuc = isRow ? rDimSzie : c;
        IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(dimNum), memberId);
        // An id that matches no member leaves the cell unchanged.
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            Header header = isRow ? rHeader : cHeader;
            HeadObject headObject = header.get(start, start > max);
            Map<String, String> orgNameMap = new HashMap<>(16);
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                List<IDNumberTreeNode>[] dimAndMember = new List[1];
                dimAndMember[0] = Collections.singletonList(treeNode);
                orgNameMap = getOrgNameMap(dimAndMember);
            }
            // Puts the picked member into the header object for that dimension and shows it in the
            // current display mode.
            headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(treeNode, orgNameMap));
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
            String showValue = headObject.getShowValue(getModel().getValue(SHOWTYPE).toString(), dimNum);
            invoker.updataValue(r, c, showValue);
            sheet.getCell(r, c).setValue(showValue);
            // While the line misses a member its data cells are locked; once complete they are
            // unlocked.
            boolean notCompleteDimMem = MDQADataQueryHelper.isNotCompleteDimMem(headObject, header.getDimNums());
            if (notCompleteDimMem) {
                invoker.lockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize, isRow ? cHeader.getObjects().size() - rDimSzie : 1);
            } else {
                invoker.unlockCell(cur, cuc, isRow ? 1 : rHeader.getObjects().size() - colDimSize, isRow ? cHeader.getObjects().size() - rDimSzie : 1);
            }
            MultiDimQAStyleService.lockTableHead(invoker, r, c, 1, 1);
            // Incomplete members or page dimensions only refresh borders and default colors;
            // otherwise all data is reloaded.
            if (notCompleteDimMem || !this.checkPageDimAllSelect(true)) {
                invoker.setBatch(true);
                MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
                MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
                Map<String, Object> style = new HashMap<String, Object>(16);
                style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), MultiDimQAStyleService.DEFAULT_BACKCOLOR);
                style.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), MultiDimQAStyleService.DEFAULT_FORECOLOR);
                invoker.setStyle(isRow ? r : 0, isRow ? 0 : c, isRow ? 1 : sheet.getMaxRowHeaderSize(), isRow ? sheet.getMaxColHeaderSize() : 1, style);
                invoker.startToInvoke();
            } else {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
            }
        }
    }

    /**
     * 校验CM008权限和维度后保存数据
     */
    private boolean saveData() {
        // Order of guards: action permission, CM008, all page dimensions chosen, complete header
        // members. Any failure returns false without touching data.
        checkPerm("btn_savedata");
        boolean canSaveData  = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
        if (!canSaveData) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前用户没有权限，无法修改数据", "MultiDimQueryAnalysisPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 页面维全选才刷新
        if (!this.checkPageDimAllSelect(true)) {
            return false;
        }
        // 判断维度成员是否能保存数据
        AnalyticsCheckService checkService = AnalyticsCheckService.getCheckService();
        if (!checkService.checkDimCompleteBeforeSaveData(this.getView(), getPageCache())) {
            return false;
        }
        // The save runs in one transaction. A KDBizException rolls back and shows its message; any
        // other exception rolls back and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                VerifyResult verifyResult = MDQADataQueryHelper.saveDataForMDQAD(getEffectiveSheet(),
                        getModelId(), getPageDimParam());
                // Verification messages are shown, but the save still counts as successful.
                if (verifyResult != null && !verifyResult.isEmpty()) {
                    getView().showTipNotification(verifyResult.toString());
                }
            } catch (KDBizException e) {
                tx.markRollback();
                getView().showTipNotification(e.getMessage());
                return false;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        cacheSpreadModel();
        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。",
                        "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));

        writeLog(ResManager.loadKDString("保存数据", "MultiDimQueryAnalysisPlugin_20",
                        "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("保存数据成功", "MultiDimQueryAnalysisPlugin_21",
                        "fi-bcm-formplugin", new Object[0]));
        return true;
    }

    /**
     * 刷新表格关联数据
     *
     * @param isShowMsg   true：当页面维度为选择时提示选择过滤维度；false：不提示
     * @param isRefresh  是否刷新数据
     */
    private void refreshData(boolean isShowMsg, boolean isRefresh) {
        showLoading();
        try {
            // 前台不校验，后台强管控是否为空sheet
            if (isEmptySheet(false)) {
                // 如果为空表则尝试重建表
                buildAllData();
            } else {
                // 检查维度上的成员非空判断
                AnalyticsCheckService checkService = AnalyticsCheckService.getCheckService();
                // Data reloads only when every page dimension is chosen and the row and column
                // dimensions have members.
                if (checkPageDimAllSelect(isShowMsg)
                        && checkService.checkRowColDimHasMember(this.getView(), getPageCache(), getModelId())) {
                    Sheet sheet = getEffectiveSheet();
                    MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), SPREADKEY, sheet);
                    // isControlLocked is the inverse of isRefresh: on a refresh the unit and lock
                    // handling happens below instead of inside buildSpreadData.
                    this.loadSpreadData(sheet, !isRefresh);
                    // 叶子节点上锁
                    if (isRefresh) {
                        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREADKEY);
                        getPageCache().remove("saveDataFlag");
                        // The cached unit is re-applied; the base unit uses statusControl, scaled
                        // units use unitDataControl.
                        String key =getPageCache().get(DATAUNIT) == null ? "btn_unit0" : getPageCache().get(DATAUNIT);
                        MultiDimQAStyleService.changeDataUnit(getView(), key, sheet, false, invoker);
                        if ("btn_unit0".equals(key)) {
                            getMDQueryAnalysisStyleHandle().statusControl();
                        }
                        else{
                            getMDQueryAnalysisStyleHandle().unitDataControl();
                        }
                    }
                    cacheSpreadModel();
                }
            }
        } catch (Exception exception) {
            getView().showErrorNotification(
                    ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 20));
        } finally {
            hideLoading();
        }
    }

    /**
     * MDQueryAnalysisStyleHandle
     *
     * @return MDQueryAnalysisStyleHandle
     */
    private MDQueryAnalysisStyleHandle getMDQueryAnalysisStyleHandle() {
        // A new style handle is built on each call from the current view, sheet and page
        // dimensions.
        return new MDQueryAnalysisStyleHandle(
                getView(), getSpreadKey(), getModelId(), getEffectiveSheet(), getPageDimParam());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("cellf7callback".equals(actionId)) {
            // Row and column of the F7 cell are read from the F7 cache, which is then cleared.
            int row = getF7SelectRow();
            int col = getF7SelectCol();
            removeF7SelectCache();
            Sheet sheet = getEffectiveSheet();
            int colDimSize = sheet.getColHeader().getDimNums().size();
            if (closedCallBackEvent.getReturnData() != null) {
                DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
                if (coll == null) {
                    return;
                }
                Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(row, col, sheet);
                if (tuple == null || tuple.p1 == null) {
                    return;
                }
                showF7CellValue(getModelId(), row, col, sheet, colDimSize, coll.getLong("id"),
                        tuple.p2, tuple.p3);
                cacheSpreadModel();
                AnalyticsCheckService.getCheckService().checkCompleteDimMem(getPageCache(), sheet, tuple.p3, row, col);
            }
        } else if ("selectNewSolutionCallback".equals(actionId) || "save_other".equals(actionId)) {// 选择方案或另存方案，体系变化时同步切换体系
            // When the chosen solution belongs to another model (form custom param "model" differs
            // from KEY_MODEL_ID), the model is switched first.
            if (closedCallBackEvent.getReturnData() != null) {
                long newModelId = 0L;
                if(LongUtil.isvalidLong(getView().getFormShowParameter().getCustomParam("model"))){
                    newModelId = (Long)getView().getFormShowParameter().getCustomParam("model");
                }
                long modelid = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
                if(newModelId != 0 && newModelId != modelid) {//切换体系
                    getModel().setValue("model", newModelId);
                    String newModelNumber = (String)getView().getFormShowParameter().getCustomParam("modelNumber");
                    getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
                    getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
                    this.showToolBtn(newModelId);
                }

                // The solution id is cached, and the client is asked to post back the spread JSON,
                // which reaches selectNewSolution(json).
                Long solutionId = (Long) closedCallBackEvent.getReturnData();
                getPageCache().put("selectNewSolutionCallback", String.valueOf(solutionId));
                getPageCache().put("selectNewSolutionCallbackActionId", actionId);
                invokeselectNewSolutionEvent();

            }
        } else if ("save_other_info".equals(actionId)) {// 方案表单另存为
            Long solutionId = (Long) closedCallBackEvent.getReturnData();
            changeAnalytisSolutionScheme(solutionId);
        } else if ("openPageDim".equals(actionId)) {// 从POV打开的多维查询设计器关闭后，重新显示筛选器
            // Closing the POV-opened designer clears POV and shows the filter panel again.
            getPageCache().remove(POV);
            this.showPageDim(false);
        } else if ("unfoldtox".equals(actionId)) {// 展开x级
            if (closedCallBackEvent.getReturnData() != null) {
                // The level is cached because the client round trip to unfoldtox(json) cannot
                // carry it.
                int x = (int) closedCallBackEvent.getReturnData();
                getPageCache().put("unfoldtox", String.valueOf(x));
                invokeSaveEvent();
            }
        }
    }

    /** 切换方案 **/
    private void invokeselectNewSolutionEvent() {
        // Asks the client to send its spread JSON to selectNewSolution; the JSON allows the
        // previous grid to be restored on failure.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "selectNewSolution");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, params);
    }

    /** 展开x级后回调输出 **/
    private void invokeSaveEvent() {
        // Same round trip, routed to unfoldtox.
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, params);
    }

    /**
     * 切换到选中的方案并重建表格
     *
     * @param json
     */
    public void selectNewSolution(String json) {
        try {
            // Reads the solution id and action cached by closedCallBack before clearPageCache
            // runs.
            Long solutionId = LongUtil.toLong(getPageCache().get("selectNewSolutionCallback"));
            String actionId = getPageCache().get("selectNewSolutionCallbackActionId");
            this.clearPageCache();
            getPageCache().remove("solution_serial");
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            buildAllData();
            // DESIGNER is removed so showDimDesigner does not return early and opens a designer
            // for the new solution.
            getPageCache().remove(DESIGNER);
            showDimDesigner();
            getPageCache().remove("queryData");
            cacheSpreadModel();
            if ("save_other".equals(actionId)) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。",
                                "MultiDimQueryAnalysisPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            // On a business error the previous grid is restored from the posted JSON.
            getView().showErrorNotification(e.getMessage());
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, json);
        }
    }

    /**
     * 展开x级后回调输出
     *
     * @param json
     */
    public void unfoldtox(String json) {
        try {
            // Reads the level cached by closedCallBack, expands, then hides empty rows again if
            // hiding is active.
            int x = Integer.parseInt(getPageCache().get("unfoldtox"));
            unfoldAllDescendants(x);
            this.invokeHideRC(false, false);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREADKEY, json);
        }
    }


    /**
     * 切换方案，并重新构建表格数据
     *
     * @param solutionId 方案主键id
     */
    private void changeAnalytisSolutionScheme(Long solutionId) {
        if (solutionId != null) {
            // Used for "save_other_info"; unlike selectNewSolution it has no JSON to restore and
            // only shows the error.
            getPageCache().put("queryData", "queryData");
            SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
            DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
            AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solution);
            try {
                buildAllData();
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
            getPageCache().remove(DESIGNER);
            showDimDesigner();
            getPageCache().remove("queryData");
        }
    }

    @Override
    public Object getValue(String sign) {
        // Values are memoized per request under "asdgv" plus the sign. Entity member-tree objects
        // get the part after the first "_" as their number, for example "P01_E01" becomes "E01";
        // the cached object itself is modified.
        return ThreadCache.get("asdgv" + sign, () -> {
            Object value = super.getValue(sign);
            if (value != null) {
                DynamicObject object = (DynamicObject) value;
                if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
                    String number = object.getString("number");
                    String[] codes = number.split("_");
                    if (codes.length > 1) {
                        number = codes[1];
                    }
                    object.set("number", number);
                }
                return object;
            }
            return null;
        });
    }

    @Override
    public void setValue(String sign, Object value, boolean cachePage) {
        // Removes the memoized value so the next getValue reads the new member.
        super.setValue(sign, value, cachePage);
        ThreadCache.remove("asdgv" + sign);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The context menu stays hidden until buildSpreadAndData adds its items.
        MultiDimQAStyleService.hideContextMenu(getClientViewProxy(), SPREADKEY);
        super.afterCreateNewData(e);
        // 报表应用下隐藏分析助手
        if (isRPT()) {
            getView().setVisible(false, "btn_analysishelper");
        }
        getPageCache().put("mainpageid", getView().getPageId());
        Long modelId;
        // A solution id passed in keeps the current model; otherwise the model comes from the
        // user's selection, and a "model" form parameter takes precedence over it.
        Long solutionId = (Long)getView().getFormShowParameter().getCustomParam("key_analyid");
        if(solutionId != null){//指定方案打开时沿用当前体系
            modelId = getModelId();
        }else{
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            if (StringUtil.isEmptyString(modelIdStr)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择一个体系",
                                "MultiDimQueryAnalysisPlugin_22", "fi-bcm-formplugin", new Object[0]));
                // 没有体系 也要隐藏维度设计器
                hidePageDim();
                return;
            }
            modelId =(Long) getFormCustomParam("model");
            if (modelId == null) {
                modelId = Long.parseLong(modelIdStr);
            }
        }
        lockToolbarItems();
        getModel().setValue("model", modelId);
        updateModelCache(modelId);
        this.showToolBtn(modelId);
        getModel().setValue(SHOWTYPE, "btn_numname");
        // No-data filtering starts on, except when the form is opened from a report.
        getModel().setValue("filternodatamember", !getFormCustomParam("open_from_report", false));
        initParam();
        buildAllData();
        showDimDesigner();
        // With "openFirstOrg", the first entity header cell is double-clicked. For a row dimension
        // that is row colDimSize at the entity's column index; for a column dimension it is the
        // entity's row index at column rowDims.size().
        Object openFirstOrg = getFormCustomParam("openFirstOrg");
        if (openFirstOrg != null) {// 联查明细数据跳转
            getPageCache().put("openFirstOrg", "open");
            SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
            List<String> rowDims = getEffectiveSheet().getRowHeader().getDimNums();
            if (rowDims.contains("Entity")) {
                int colDimSize = getEffectiveSheet().getColHeader().getDimNums().size();
                doubleClickLockedCell(colDimSize, rowDims.indexOf("Entity"));
            } else {
                List<String> colDims = getEffectiveSheet().getColHeader().getDimNums();
                doubleClickLockedCell(colDims.indexOf("Entity"), rowDims.size());
            }
            getPageCache().put("openFirstOrg", null);
        }
        // 切换方案
        if(solutionId != null)
        {
            changeAnalytisSolutionScheme(solutionId);
        }

        getView().setVisible(Boolean.FALSE, "btn_savelog");
        MultiLangEnumBridge opName = QuickQueryOpEnum.getOpName((String)getFormCustomParam("type"));
        writeLog(opName.getDescription(),
                String.format(ResManager.loadKDString("%s查询成功",
                        "MultiDimQueryAnalysisPlugin_24", "fi-bcm-formplugin", new Object[0]), opName.getDescription()));
    }

    private void lockToolbarItems() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        // Locks the fore- and back-color toolbar item of the spread.
        toolbarItems.add(MapInitHelper.ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), SPREADKEY, toolbarItems);
    }

    private void updateModelCache(long modelId) {
        QFilter qfilter = new QFilter("id", "=", modelId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[]{qfilter});
        // KEY_MODEL_ID and KEY_MODEL_NUMBER are the page-cache entries read back when the model
        // may change.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
    }

    private void bindCellF7Mapping() {
        Sheet sheet = getEffectiveSheet();
        List<String> rowDims = sheet.getRowHeader().getDimNums();
        List<String> colDims = sheet.getColHeader().getDimNums();
        if (rowDims.isEmpty() || colDims.isEmpty()) {
            return;
        }
        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        // F7 cells extend 2000 rows and 50 columns past the current headers, so header cells added
        // later also open the selector. With 1 column dim, 2 row dims and 11 header rows, rows 1
        // to 2010 in columns 0 and 1 give 4020 entries.
        int maxRow = 2000;
        int maxCol = 50;
        Map<String, Object> features = new HashMap<String, Object>(16);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(10);
        // 绑定最大行列数或者最大表头行列数的F7
        for (int r = colDimSize; r < maxRow + sheet.getMaxRowHeaderSize(); r++) {
            for (int c = 0; c < rowDimSize; c++) {
                Map<String, Object> feature = new HashMap<String, Object>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        for (int r = 0; r < colDimSize; r++) {
            for (int c = rowDimSize; c < sheet.getMaxColumnCount() + maxCol; c++) {
                Map<String, Object> feature = new HashMap<String, Object>(16);
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        features.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.k(), true);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), SPREADKEY, features);
    }

    /**
     * 构建所有界面
     */
    private void buildAllData() {
        showLoading();
        try {
            // Marks a full build so showMoreThanTips clears the model if the cell limit is
            // exceeded.
            ThreadCache.put("buildAllData", true);
            DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
            DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
            DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");

            // 对行列维和PageDim维度进行排序
            pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
            rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
            colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
            long modelId = getModelId();
            getModel().setValue("solutionname", so.getString("solutionname"));

            // 处理新增的维度
            SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, modelId);
            // Page-field changes made while the page is built see this flag, and propertyChanged
            // then skips rebuilding.
            ThreadCache.put("from_btn_refresh", true);
            // 构建页面展示的维度
            this.buildPageDim(pageDimList);
            AnalyticsDimMemService.getAnalyticsDimMemService()
                    .buildRowColDimNumberList(this.getPageCache(), rowDimList, colDimList);
            //当前选中打开过滤无数据的行列维成员 第一次过滤行列维外无数据的行或列维选项
            firstFilterRCMember(rowDimList, colDimList);
            // 构建行、列表头和填充数据
            this.buildSpreadAndData(rowDimList, colDimList, modelId);

            //绑定Spread表格的每个单元格需要使用成员名称的地方，便于跳转弹框
            bindCellF7Mapping();

            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), SPREADKEY,
                    so.getString("solutionname"));
            MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), SPREADKEY, getEffectiveSheet());

        } catch (Exception exception) {
            getView().showErrorNotification(
                    ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 20));
        } finally {
            hideLoading();
        }
    }

    private void initParam() {
        String solutionSerial = (String) getFormCustomParam("solutionSerial");
        // Without a serialized solution in the form parameters, the model's solution with
        // turnstatus '1' and scope '0' is loaded; when none exists a default solution is built and
        // solutionId cleared.
        if (StringUtils.isEmpty(solutionSerial)) {
            long modelId = getModelId();
            QFilter qfilter = new QFilter("model", "=", modelId);
            qfilter.and("turnstatus", "=", Character.valueOf('1'));
            qfilter.and("scope", "=", Character.valueOf('0'));
            DynamicObject obj = BusinessDataServiceHelper
                    .loadSingle("bcm_analyticssoluentry", "id", new QFilter[]{qfilter});
            if (obj == null) { // 获取默认值
                DynamicObject newObj = getDefaultSolution();
                solutionSerial = toByteSerialized(newObj);
                SearchHelper.setObjectCache(getView(), "solutionId", null);
            } else { // 加载启用的方案
                Long solutionId = obj.getLong("id");
                SearchHelper.setObjectCache(getView(), "solutionId", solutionId);
                DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId,
                        "bcm_analyticssoluentry");
                solutionSerial = toByteSerialized(solution);
            }
        }
        // 缓存默认方案
        AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(getPageCache(), solutionSerial);
        // Each new solution starts at the base unit.
        getEffectiveSheet().putUserObject("dataunit",0);
    }

    public DynamicObject getDefaultSolution() {
        return AnalyticsSolutionService.getAnalyticsSolutionService()
                .getDefaultSolution(getView(), getModelId(), doNotSaveDim);
    }

    /**
     * 构建界面维度，和绑定F7选择维度事件
     * @param pageDimList  dimensionSettingList
     */
    private void buildPageDim(DynamicObjectCollection pageDimList) {
        List<String> dimNumberList = new ArrayList<>(10);

        // Values bound to the previous page fields are cleared before a new Page replaces it.
        Page oldPage = getPage(getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        Area area = new Area(PAGE_DIM_PANEL);
        Style sl = SearchHelper.getStyleForData();
        HashMap<String, String> pageDimMem = new HashMap<>(10);
        long modelId = getModelId();
        for (DynamicObject obj : pageDimList) {
            // Page dimensions whose dimension no longer exists are skipped.
            DynamicObject dim = obj.getDynamicObject("dimid");
            if(dim == null){
                // 跳过不存在的维度
                continue;
            }
            String number = dim.getString("number");
            dimNumberList.add(number);
            BaseEditElement f7 = new BaseEditElement(dim.getString("name"),
                    number.toLowerCase(Locale.ENGLISH), DimEntityNumEnum.getEntieyNumByNumber(number));

            // "menberid" holds comma-separated member ids; the first one becomes the field's
            // initial value and is recorded by number in pageDimMem.
            String mem = obj.getString("menberid");
            String[] memList = mem.split(",");
            f7.addUserObject("id", dim.getLong("id"));
            f7.addUserObject("memList", memList);

            f7.setWidth(new LocaleString("150px"));
            f7.setDisplayProp("number,name");
            f7.setShowLabel(false);
            f7.setFieldTextAlign("left");
            f7.setStyle(sl);
            f7.setFontSize(12);
            area.addElement(f7);

            if(memList.length > 0) {
                String memNumber = MemberReader.findMemberById(modelId,DimEntityNumEnum.getEntieyNumByNumber(number),LongUtil.toLong(memList[0])).getNumber();
                pageDimMem.put(number,memNumber);
            }
        }
        page.addArea(area);
        getModel().getDataEntity(true);
        setPage(getView(), page);

        page.updatePage(getView());
        this.setPageDimValue();
        getView().updateView();
        registerTreeF7();
        // "dim2mem" and "modelId" are stored on the sheet for getCellDataType.
        getEffectiveSheet().putUserObject("dim2mem",pageDimMem);
        getEffectiveSheet().putUserObject("modelId",modelId);
        SearchHelper.setObjectCache(getView(), "dimNumberList", dimNumberList);

    }

    private void setPageDimValue() {
        for (Element e : getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList()) {
            String[] memList = (String[]) e.getUserObject("memList");
            // An empty first id leaves the field unset.
            if (memList[0].length() > 0) {
                setValue(e.getSign(), Long.valueOf(memList[0]));
            }
        }
    }

    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        List<String> f7List = new ArrayList<>(10);
        for (Element ele : getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList()) {
            f7List.add(ele.getSign());
        }
        // Every page-dimension field is registered as a ROOT-type single-member F7.
        asMapF7toType(f7List, SingleF7TypeEnum.ROOT, map);
        initSingleMemberF7(map);
    }

    /**
     * 获取过滤界面维度编码列表
     *
     * @param isCase true：转为维度的实际编码；false：使用界面元素标识
     * @return 维度编码列表
     */
    private List<String> getDimNumberList(boolean isCase) {
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            QFilter qf = new QFilter("model", "=", getModelId());
            Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[]{qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        for (Element e : getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList()) {
            if (isCase) {
                // With isCase, signs are matched case-insensitively to the model's dimension
                // numbers, and signs without a match are dropped.
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    private void showMoreThanTips() {
        // The flag blocks saving the solution and forces a full rebuild on the next designer
        // update.
        getPageCache().put("checkTableHeadCount", "true");
        hideLoading();
        //查询设计器修改保存时 不需要清空表格数据
        if (ThreadCache.exists("buildAllData")) {
            clearSpreadModel();
        }
        throw new KDBizException(
                ResManager.loadKDString("本次查询超过了100W单元格，请重新选择行列维成员。",
                        "MultiDimQueryAnalysisPlugin_36", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The view gets a clone of its entity type; a failed clone becomes an unchecked
            // exception.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 页面维度发生变化时需要重新查询数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Clearing a page dimension is undone by setting the old member's id back.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (obj != null) {
                setValue(e.getProperty().toString(), obj.getLong("id"));
            }
        } else if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            // Changing the model resets every per-solution cache entry, loads that model's
            // solution, rebuilds, reopens the designer and closes an open analysis helper.
            clearPageCache();
            getPageCache().remove("solution_serial");
            getPageCache().remove("solutionId");
            getPageCache().put("queryData", "queryData");

            DynamicObject newModel = (DynamicObject) getModel().getValue("model");
            long modelId = newModel.getLong("id");
            updateModelCache(modelId);
            this.showToolBtn(modelId);
            getView().getFormShowParameter().setCustomParam("solutionSerial", null);
            initParam();
            hideAllMenu(modelId);
            buildAllData();
            getPageCache().remove(DESIGNER);
            showDimDesigner();
            getPageCache().remove("queryData");
            forcePushCache();
            String aHPageId = getPageCache().get("AnalysisHelperPageId");
            if (StringUtils.isNotEmpty(aHPageId) && Objects.nonNull(getView().getView(aHPageId))) {
                IFormView view = getView().getView(aHPageId);
                view.close();
                getView().sendFormAction(view);
                this.getPageCache().remove("AnalysisHelperPageId");
            }
        } else if("filteragg".equalsIgnoreCase(e.getProperty().getName()) || "filternodatamember".equals(e.getProperty().getName())) {// 聚合算法的重新取值刷新界面
            if (checkModel(false)) {
                return;
            }
            clearPageCache();
            getPageCache().put("queryData", "queryData");
            buildAllData();
            getPageCache().remove("queryData");
            forcePushCache();
        }
        else {
            forcePushCache();
            // Other properties are page dimensions. Programmatic changes ("queryData") and entity
            // refreshes are skipped; otherwise data reloads once all page dimensions are chosen.
            if (getPageCache().get("queryData") == null) {
                if (ThreadCache.get("from_entity_refresh") != null) {
                    return;
                }
                if (checkPageDimAllSelect(false)) {
                    // With no-data filtering, headers depend on the data, so they are rebuilt
                    // unless the change came from inside buildAllData.
                    if(isOpenFliterNoDataMmeber()){
                        clearSpreadModel();
                        // 构建全部数据过程中触发的变更不再重复构建
                        if (ThreadCache.get("from_btn_refresh") != null) {
                            return;
                        }
                        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
                        // 对行列维度进行排序
                        DynamicObjectCollection rowDimList = so.getDynamicObjectCollection("rowdim");
                        DynamicObjectCollection colDimList = so.getDynamicObjectCollection("coldim");
                        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
                        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));
                        // 构建行列维度编码列表
                        AnalyticsDimMemService.getAnalyticsDimMemService().buildRowColDimNumberList(this.getPageCache(), rowDimList, colDimList);
                        //当前选中打开过滤无数据的行列维成员 第一次过滤行列维外无数据的行或列维选项
                        firstFilterRCMember(rowDimList, colDimList);
                        this.buildSpreadAndData(rowDimList, colDimList, getModelId());
                        //绑定Spread表格的每个单元格需要使用成员名称的地方，便于跳转弹框
                        bindCellF7Mapping();
                        cacheSpreadModel();
                        MultiDimQAStyleService.cutSheetCell(getClientViewProxy(), SPREADKEY, getEffectiveSheet());
                    }else{
                        // Without it, only data values are requeried and the status bar updated.
                        if (isEmptySheet(false)) {
                            return;
                        }
                        Sheet sheet = getEffectiveSheet();
                        MDQADataQueryHelper.cleanValueForDataRange(getClientViewProxy(), SPREADKEY, sheet);
                        int colDimSize = sheet.getColHeader().getDimNums().size();
                        ThreadCache.put("null_value_notupdate",true);
                        this.buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
                        this.setReportStatusBar();
                    }
                }
            }
        }
    }

    private void hideAllMenu(long modelId) {
        // hideContextMenuItems
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "linkAndForm",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "unfoldAllDescendants",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "fetchCellInfo",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREADKEY, MenuItems);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initSpreadListener();
        addClickListeners(BTN_HIDE, BTN_FLOAT);
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "true");
        customParam.put("showCurrencyPC", "true");
        // Page-dimension F7s carry the same custom data as cell F7s plus a "from" marker.
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (checkModel(false)) {
            return;
        }
        switch (key) {
            // Hiding closes the embedded designer and shows the filter panel.
            case BTN_HIDE:
                getView().setVisible(Boolean.FALSE, "designerpanel");
                if (getPageCache().get(DESIGNER) != null) {
                    String pageId = getPageCache().get(DESIGNER);
                    getPageCache().remove(DESIGNER);
                    IFormView childFormView = getView().getView(pageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                this.showPageDim(false);
                break;
            // Opens the designer floating at 500 px height, then closes the embedded one; the
            // floating page id is not stored under DESIGNER.
            case BTN_FLOAT:
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", getModelId());
                showParameter.setCustomParam("modelNumber", getModelNumber());
                showParameter.setFormId("bcm_analyticsdimdesign");
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimcfgcallback"));
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                FormConfig formConfig = FormMetadataCache.getFormConfig("bcm_analyticsdimdesign");
                formConfig.setHeight(new LocaleString("500px"));
                showParameter.setFormConfig(formConfig);
                String pageId = getPageIdAndCache(getPageCache(), "bcm_analyticsdimdesign");
                showParameter.setPageId(pageId);
                showParameter.setCaption(
                        ResManager.loadKDString("设计器", "MultiDimQueryAnalysisPlugin_41", "fi-bcm-formplugin",
                                new Object[0]));
                getView().showForm(showParameter);
                getView().setVisible(Boolean.FALSE, "designerpanel");
                if (getPageCache().get(DESIGNER) != null) {
                    String designPageId = getPageCache().get(DESIGNER);
                    getPageCache().remove(DESIGNER);
                    IFormView childFormView = getView().getMainView().getView(designPageId);
                    childFormView.close();
                    getView().sendFormAction(childFormView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 多维查询Spread禁用向导功能
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。",
                "MultiDimQueryAnalysisPlugin_44", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 隐藏PoV
     */
    private void hidePageDim() {
        // Collapses the upper panel of the split container, where the filter fields sit.
        SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap");
        splitContainer.hidePanel(SplitDirection.up, true);
    }

    /**
     * 展示PoV 参数：是否展示按钮排列的PoV
     */
    private void showPageDim(boolean width) {
        // From the toolbar, an embedded designer is closed first so the filter panel can appear.
        if (width && this.getPageCache().get(DESIGNER) != null) {
            getView().setVisible(Boolean.FALSE, "designerpanel");
            if (getPageCache().get(DESIGNER) != null) {
                String pageId = getPageCache().get(DESIGNER);
                IFormView childFormView = getView().getMainView() == null ? getView().getView(pageId) : getView().getMainView().getView(pageId);
                childFormView.close();
                getView().sendFormAction(childFormView);
                getPageCache().remove(DESIGNER);
            }
        }
        // The panel appears only when neither POV nor designer is cached. The toolbar opens it
        // draggable with 270 px fields; other callers use 150 px.
        if (getPageCache().get(POV) == null && getPageCache().get(DESIGNER) == null) {
            SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, false);
            Map<String, Object> prop = new HashMap<String, Object>(16);
            prop.put("k", PAGE_DIM_PANEL);
            prop.put("floatDrag", true);
            if(width)
            prop.put("isFlexDragFloat", true);
            prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "MultiDimQueryAnalysisPlugin_45", "fi-bcm-formplugin", new Object[0]));
            Map<String, Integer> winStyle = new HashMap<>(16);
            winStyle.put("h", 5);
            prop.put("docWinStyle", winStyle);
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.addAction("u", prop);
            if(width)
                setPageDimF7Width(PAGE_DIM_PANEL,270);
            else
                setPageDimF7Width(PAGE_DIM_PANEL,150);
        }
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        // Dragging the panel widens its fields to 290 px; dropping or closing it returns them to
        // 150 px.
        if ("flexpanelDrag".equals(eventName)) {
            setPageDimF7Width(key,290);
        }
        if ("flexpanelDrop".equals(eventName)  || "flexpanelClose".equals(eventName)) {
            setPageDimF7Width(key,150);
        }


    }

    private void setPageDimF7Width(String key,int width) {
        Page page = getPage(getView());
        // Every field in the area gets the query-panel style and the width, then the page is
        // pushed to the client.
        Area area = (Area) page.seaechSign(key);
        List<Element> elementList = area.getElementListList();
        for (Element element : elementList) {
            BaseEditElement baseEditElement = (BaseEditElement) element;
            baseEditElement.setStyle(SearchHelper.getStyleForQueryPanel());
            baseEditElement.setWidth(new LocaleString(width+"px"));
        }
        page.updatePage(this.getView());
    }

    /**
     * 根据体系配置参数显示隐藏保存按钮
     *
     * @param modelId
     */
    private void showToolBtn(long modelId) {
        // The save-data button is visible only when CM008 is on for the model.
        this.getView().setVisible(ConfigServiceHelper.getBoolParam(modelId, "CM008"), "btn_savedata");
    }

    /**
     * 联查多维拓展数据
     */
    public void openExtDataTrace() {
        String result = ResManager.loadKDString("联查拓展数据成功", "WorkPaperQueryAnalysisPlugin_6",
                "fi-bcm-formplugin", new Object[0]);
        // The log records success or failure of the trace.
        if (!DataTraceHelper.openExtDataTrace(getModelId(),
                getEffectiveSheet(), getView(), getPageDimMemDyoMap(),
                getPageDimValueNumberMap(), getSpreadSelector(),
                ResManager.loadKDString("多维查询分析：联查拓展数据",
                        "MultiDimQueryAnalysisPlugin_59", "fi-bcm-formplugin", new Object[0]), null)) {
            result = ResManager.loadKDString("联查拓展数据失败", "WorkPaperQueryAnalysisPlugin_7", "fi-bcm-formplugin", new Object[0]);
        }
        writeLog(ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", new Object[0]), result);
    }

    /**
     * 从表头进入的数据追溯-指标表追溯
     */
    public void openDataTrace() {
        String result = ResManager.loadKDString("联查成功", "MultiDimQueryAnalysisPlugin_39", "fi-bcm-formplugin", new Object[0]);
        if (!DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("多维查询分析：数据追溯"
                , "MultiDimQueryAnalysisPlugin_47", "fi-bcm-formplugin", new Object[0]), null)) {
            result = ResManager.loadKDString("联查失败", "WorkPaperQueryAnalysisPlugin_8", "fi-bcm-formplugin", new Object[0]);
        }
        writeLog(ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", "fi-bcm-formplugin", new Object[0]), result);
    }

    /**
     * 底稿式追溯
     */
    public void newLinkData() {
        // Marks this request so the trace helper opens the worksheet-style view.
        ThreadCache.put("openNewDataTrace", true);
        DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("多维查询分析："
                        + "底稿式追溯", "MultiDimQueryAnalysisPlugin_60", "fi-bcm-formplugin", new Object[0]), null);
    }

    /**
     * spread联查明细来源
     */
    public void linkDataSource() {
        DataTraceHelper.openLinkDataSource(getModelId(), getEffectiveSheet(), getView(),
                getPageDimMemDyoMap(), getPageDimValueNumberMap(), getSpreadSelector(), ResManager.loadKDString("多维查询分析："
                        + "联查明细来源", "MultiDimQueryAnalysisPlugin_61", "fi-bcm-formplugin", new Object[0]), null);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Unsaved edits cancel the close and ask to save; the answer is handled as "btn_close_cf".
        if (isModified()) {
            getView().showConfirm(
                    ResManager.loadKDString("数据已经发生变化,是否进行保存？", "MultiDimQueryAnalysisPlugin_7",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("btn_close_cf", this));
            e.setCancel(true);
        }
    }


    @Override
    public void cacheSpreadModel() {
        // Only marks the model dirty; beforeDestroy writes it once.
        isCacheSpreadModel = true;
    }

    @Override
    protected void beforeDestroy() {
        // Writes the spread model when some step marked it, then clears the flag.
        if (isCacheSpreadModel) {
            cacheSpreadModel(getSpreadModel());
        }
        isCacheSpreadModel = false;
    }

    /**
     * 检查page dim是不全
     *
     * @param isShowMsg boolean  true提示
     * @return boolean
     */
    private boolean checkPageDimAllSelect(boolean isShowMsg) {
        Page page = getPage(getView());
        List<Element> elementList = page.findAreaBySign(PAGE_DIM_PANEL).getElementListList();
        // Every page field must have a value; one empty field fails the check.
        boolean isNotSelectDim = elementList.stream().anyMatch(element -> (Objects.isNull(getValue(element.getSign()))));
        if (isNotSelectDim) {
            if (isShowMsg) {
                getView().showTipNotification(
                        ResManager.loadKDString("请给所有的过滤条件选择过滤内容！", "AnalyticsCheckService_1"
                                , "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * 切换方案
     */
    private void openSolutionList() {
        AnalyticsSolutionService.getAnalyticsSolutionService().openSolutionList(getView(), getModelId(),
                new CloseCallBack(this, "selectNewSolutionCallback"));
    }


    /**
     * confirm added or Save
     *
     * @param key add or save other
     */
    public void openAddOrSaveOtherPage(final String key) {
        // "bar_info" returns through "save_other_info"; the other keys return through
        // "save_other".
        AnalyticsSolutionService.getAnalyticsSolutionService().openAddOrSaveOtherPage(getView(), getPageCache(),
                new CloseCallBack(this, "bar_info".equals(key) ? "save_other_info" : "save_other"), key, getPageDimValueMap(), getModelId());
    }

    /**
     * 保存方案
     */
    public void saveSolution() {
        AnalyticsSolutionService.getAnalyticsSolutionService().saveSolution(this.getView(), getPageCache(), getModelId(), getBizEntityNumber(),
                getPageDimValueMap());
    }

    /**
     * pov上的维度成员
     *
     * @return key 维度id value 成员id，未选择时为null
     */
    private Map<Long, Object> getPageDimValueMap() {
        // Every page dimension appears as a key, with null when no member is chosen.
        Map<Long, Object> dimValueMap = new HashMap<>(16);
        List<Element> pageDimElementList = getPage(getView()).findAreaBySign(PAGE_DIM_PANEL).getElementListList();
        for (Element e : pageDimElementList) {
            Object memberId = null;
            DynamicObject col = (DynamicObject) getValue(e.getSign());
            if (col != null) {
                memberId = col.getLong("id");
            }
            dimValueMap.put((Long) e.getUserObject("id"), memberId);
        }
        return dimValueMap;
    }

    /**
     * 清除页面缓存
     */
    private void clearPageCache() {
        // Removes the per-solution keys, including hide state, modified flag, cell-limit flag and
        // cached disabled organizations, before another solution or model is loaded.
        getPageCache().remove("saveDataFlag");
        getPageCache().remove("rowColDimNumberList");
        getPageCache().remove("rowColDimNameList");
        getPageCache().remove("rowDimSize");
        getPageCache().remove("colDimSize");
        getPageCache().remove("hidecol");
        getPageCache().remove("hiderow");
        getPageCache().remove("checkTableHeadCount");
        getPageCache().remove("queryData");
        getPageCache().remove("AnalysisHelperPageId");
        getPageCache().remove("is_modify");
        getPageCache().remove("disableorgIds");
        getPageCache().remove("ishide");
    }

}
