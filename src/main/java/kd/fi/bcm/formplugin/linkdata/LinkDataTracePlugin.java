/*
 * Shows a spreadsheet that traces a multi-dimensional result cell by cell. Row and column headers
 * come from the selected dimension cells passed in as form parameters, with entity, process and
 * currency always kept together on one side. The plugin queries OLAP for money values and writes
 * them into the data area, and it can mark each cell with its data source. Header members can be
 * expanded by double-click, by the unfold buttons or to a level the user types in. Children of the
 * entity/process/currency group follow the process-specific rules in getNextLevel, and members
 * without data can be filtered out. On load, afterCreateNewData must run setModelAndCsl, then
 * buildPageMeta, then buildSpreadHead, because the header query reads the page F7 values that
 * buildPageMeta fills; state shared between requests lives in the page cache, and ThreadCache
 * holds the OLAP result and the flags used within one request.
 */
package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTraceSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.lang.StringUtils;

/**
 * 多维结果底稿式追溯
 */
public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Keys of the two link buttons that show or hide the extra page-dimension panel;
     * initDefaultDisplay creates them, click toggles them and onGetControl rebuilds them at run
     * time.
     */
    private static final String SHOW_MORE = "show_more";
    private static final String MODEL = "model";
    private static final String SHOW_LESS = "show_less";
    /**
     * Toolbar item keys handled in itemClick; BTN_TRSPOSTION is also the page-cache key whose
     * presence means rows and columns are swapped, as read by isOpposite.
     */
    private static final String BTN_REFRESH = "bcm_refresh";
    private static final String BTN_TRSPOSTION = "btn_trspostion";

    /**
     * Page-cache key holding the chosen header display mode (btn_name, btn_number or btn_numname);
     * getShowType falls back to btn_numname when nothing is stored.
     */
    private static final String SHOWTYPE = "showtype";
    /**
     * Model field key of the check box for source corner marks; isShowDataSourceTag reads it only
     * when the model has the source measure.
     */
    private static final String IS_DATASOURCE_TAG = "isdatasourcetag";

    // 切换表头显示方式时做标记，避免重复添加展开符号
    private static final String IS_REFRESH_HEAD = "isRefreshHead";
    // 手动输入展开层级的弹窗
    private static final String UNFOLD_TO_X = "unfoldtox";
    /**
     * 模型缺省显示的维度
     */
    public static final Map<String, Integer> displaySequence = MapInitHelper.ofMap("bcm_scenemembertree", 0,
            "bcm_fymembertree", 1, "bcm_periodmembertree", 2, "bcm_audittrialmembertree", 4);
    /**
     * Entity, process and currency headers are marked differently from other dimensions: they
     * never get the "+  " marker from the tree leaf flag. Process and currency get the plain
     * PREFIX instead, and the entity marker is decided separately by isUnfold and the data check.
     */
    private static final Set<String> SPECIAL_DIM = new HashSet<>(Arrays.asList(
            DimEntityNumEnum.ENTITY.getNumber(),
            DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
    /**
     * Used by openOnEJETOrADJT to replace a child process number before the member is looked up;
     * for example a child SADJ becomes the ADJ member, while numbers without an entry are kept as
     * they are.
     */
    private static final Map<String, String> TRANSFER_PROCESS = MapInitHelper.ofMap("SADJ", "ADJ",
            "SCADJ", "CADJ", "SCCADJ", "CCADJ", "SEJE", "EJE");

    /**
     * Four spaces put in front of header text that cannot be expanded, where expandable text
     * carries the "+  " marker instead.
     */
    private static final String PREFIX = "    ";
    /**
     * ThreadCache key of the OLAP result map fetched on the first expansion in a request. Its keys
     * are member numbers joined by SPLIT, row dimensions first and then column dimensions. Later
     * expansions, the no-data filter and refreshSpreadData reuse it instead of querying again.
     */
    private static final String ALL_OLAP_DATA_CACHE = "olapDataCache";
    /**
     * Separator of the data keys; String.split takes a regex, so callers escape it as "\\" +
     * SPLIT.
     */
    private static final String SPLIT = "|";
    /**
     * ThreadCache flag set when an expansion finds no child with data; unfold checks it afterwards
     * and shows a single tip for the whole multi-level run.
     */
    private static final String EXIST_NO_DATA_MERGE_NODE = "existNoDataMergeNode";

    /**
     * The page-dimension F7 properties added at run time are listed in the page cache by
     * buildPageMeta. bindCtrlMapping adds back any of them that the entity type lacks on this
     * request, and on the first request the list is still empty, so nothing happens.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
    }

    /**
     * Toolbar items are routed to itemClick; the show-more and show-less buttons are routed to
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(SHOW_MORE, SHOW_LESS);
    }

    /**
     * Spread control key that every client call and sheet lookup in this plugin targets.
     */
    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    /**
     * Dispatches toolbar items. Refresh, fold and transpose rebuild or reload the sheet. The three
     * display buttons rewrite the header text in place, the unfold items expand the selected
     * header, and link and export act on the current sheet.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        Sheet sheet = this.getEffectiveSheet();
        switch (key) {
            case BTN_REFRESH:
                // iscontainson is the user's choice to include members without data; when it is
                // false, expansions drop members that have no data and entity headers get "+  "
                // only when data exists below them.
                boolean value = (boolean) this.getModel().getValue("iscontainson");
                // The value stored in the page cache the last time headers were built or filtered;
                // when nothing is stored yet it counts as false.
                String last = this.getPageCache().get("iscontainson") == null ? String.valueOf(false) : this.getPageCache().get("iscontainson");
                // 由包含无数据成员切换为不包含时需重建表头
                if (!value && Boolean.parseBoolean(last)) {
                    // refreshPage clears every expansion and rebuilds from the initial selection,
                    // so header rows expanded while no-data members were shown are removed as
                    // well.
                    refreshPage();
                } else {
                    // 否则只刷新数据
                    MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), this.getSpreadKey(),
                            sheet);
                    // getRowAdnColDims(false) always returns the column dimensions, whose rows sit
                    // at the top of the sheet. Passing their count minus one makes
                    // refreshSpreadData start at the first data row; for example, three column
                    // dimensions give 2, and values are reloaded from row 3 down to the last row.
                    this.refreshSpreadData(this.getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
                }
                break;

            // The three display buttons share one path, and the item key itself is stored as the
            // display type.
            case "btn_name":
            case "btn_number":
            case "btn_numname":
                this.getPageCache().put(SHOWTYPE, key);
                SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                invoker.setBatch(true);
                // Marks this request as a display switch: isRefreshHead then returns false, so
                // getShowValue keeps each header's existing marker and setRowOrColHeaderValue does
                // not recompute entity markers.
                ThreadCache.put(IS_REFRESH_HEAD, true);
                // Row-header objects start at the row after the column-header block, and
                // column-header objects start at the column after the row-header block; start is
                // one less because setRowOrColHeaderValue begins at start + 1.
                this.setRowOrColHeaderValue(invoker, sheet,
                        sheet.getColHeader().getDimNums().size() - 1, sheet.getMaxRowHeaderSize() - 1, key, true);
                this.setRowOrColHeaderValue(invoker, sheet, sheet.getRowHeader().getDimNums().size() - 1,
                        sheet.getMaxColHeaderSize() - 1, key, false);
                invoker.startToInvoke();
                // Saves the sheet model changed above through cacheSpreadModel, as the other
                // sheet-changing paths also do at their end.
                this.cacheSpreadModel();
                break;
            // Toggling the page-cache flag makes getRowAdnColDims and getRowsAndCols swap sides,
            // so the whole header must be rebuilt.
            case BTN_TRSPOSTION:
                this.setRowAndDim();
                this.refreshPage();
                break;
            // -9999 is the value for all levels: unfold treats it as having no depth limit, and
            // the first data query then looks up to 999 levels down.
            case "btn_unfolddescendant":
                this.unfold(-9999);
                break;
            case "btn_unfoldlevel1":
                this.unfold(1);
                break;
            case "btn_unfoldlevel2":
                this.unfold(2);
                break;
            case "btn_unfoldlevel3":
                this.unfold(3);
                break;
            // Opens a modal that asks for the depth; closedCallBack passes the returned number to
            // unfold.
            case "btn_unfoldlevelX":
                this.unfoldLevelToX();
                break;
            // Folding is done by rebuilding the initial header, which drops every expanded row and
            // column.
            case "btn_fold":
                this.refreshPage();
                break;
            case "btn_link":
                this.linkData();
                break;
            case "btn_export":
                // 导出
                Map<String, Object> exportParams = new HashMap<>(16);
                // The current date is built into the export file name: month and day are padded to
                // two digits, so the 7th day becomes 07.
                Date date = new java.util.Date();
                int year = DateTimeUtils.getYear(date);
                int month0 = DateTimeUtils.getMonth(date);
                String month = month0 >= 10 ? String.valueOf(month0) : "0" + month0;
                int day0 = DateTimeUtils.getDay(date);
                String day = day0 >= 10 ? String.valueOf(day0) : "0" + day0;
                exportParams.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), String.format(ResManager.loadKDString("底稿式追溯%1$s%2$s%3$s", "LinkDataTracePlugin_7", "fi-bcm-formplugin",new Object[0]), year, month, day));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), this.getSpreadKey(), exportParams);
                break;
            default:
                break;
        }
    }

    /**
     * 联查选中单元格的数据追溯来源：DI来源直接穿透，其余打开联查页面。
     */
    private void linkData() {
        // The trace source is looked up for exactly one cell; a selected range is refused.
        SpreadSelector selector = this.getSpreadSelector();
        if (selector.getStartCol() != selector.getEndCol() || selector.getStartRow() != selector.getEndRow()) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持单个单元格进行联查", "DataTracePlugin_17", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();

        // The LinkedHashMap keeps dimensions in the order of the model's dimension map, and the
        // process member in it is replaced by its converted number before the trace query.
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        Map<String, Long> dimIdMap = new HashMap<>(16);
        Set<String> allDim = MemberReader.getDimNumberMapNameById(this.getModelId()).keySet();
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();

        // Row members, then column members, then the current page F7 members make up the full
        // member set of the cell; an empty result means the cell is not in the data area.
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        if (cellInfo.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前单元格不支持联查。", "LinkDataTracePlugin_4", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // For each model dimension the member number and id are copied from cellInfo; the process
        // is converted by switchProcess (EIRpt to IRpt, ERAdj to RAdj), and its id is re-read for
        // the converted member so both maps name the same member.
        for (String dim : allDim) {
            Pair<Long, String> pair = cellInfo.get(dim);
            String memNum = pair.p2;
            dimMap.put(dim, memNum);
            dimIdMap.put(dim, pair.p1);
            if (SysDimensionEnum.Process.getNumber().equals(dim)) {

                memNum = this.switchProcess(memNum);
                dimMap.put(dim, memNum);
                dimIdMap.put(dim, MemberReader.findProcessMemberByNum(this.getModelNumber(), memNum).getId());

            }
        }
        if (OrgRelaProcessMembPool.isRelaProcess(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
            Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Entity.getNumber());
            //  关系的会计主体穿透到对下的过程级别
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), pair.p1);
            dimMap.put(SysDimensionEnum.Process.getNumber(), node.getParent_SonNumber());
        }
        // 查询追溯来源
        DataTrace2FromService service = new DataTrace2FromService(this.getModelId(), 0L);
        DataTraceFrom dtf = service.queryDataTraceFrom(dimMap);


        if (dtf != null) {
            // A source whose code is the DI output is opened directly through LinkQueryService;
            // every other source opens the link-query form.
            if (DataTraceSourceEnum.DI_OUTPUT.getCode().equals(dtf.getF())) {
                //如果是DI直接穿透
                new LinkQueryService(getModelId(), this.getView()).linkDiByDataTrace(dtf,dimMap);
                return;
            }
            //进行跳转链接
            Map<String, Object> commonParamId = this.getCommonParamId(dimMap, dimIdMap);
            FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf),
                    dimMap.get("Entity"), dimMap.get("Year"),
                    dimMap.get("Period"), commonParamId);
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前数据不存在追溯信息。", "DataTracePlugin_14", "fi-bcm-formplugin",new Object[0]));
        }


    }

    /**
     * Packs the model id, the ids of entity, scenario, year, period and currency, and the whole
     * dimension-to-member-number map; a dimension missing from dimIdMap is stored as null.
     */
    private Map<String, Object> getCommonParamId(Map<String, String> memberMap, Map<String, Long> dimIdMap) {
        Map<String, Object> result = new HashMap<>();
        result.put(MODEL, this.getModelId());
        result.put(DimTypesEnum.ENTITY.getNumber(), dimIdMap.get(DimTypesEnum.ENTITY.getNumber()));
        result.put(DimTypesEnum.SCENARIO.getNumber(), dimIdMap.get(DimTypesEnum.SCENARIO.getNumber()));
        result.put(DimTypesEnum.YEAR.getNumber(), dimIdMap.get(DimTypesEnum.YEAR.getNumber()));
        result.put(DimTypesEnum.PERIOD.getNumber(), dimIdMap.get(DimTypesEnum.PERIOD.getNumber()));
        result.put(DimTypesEnum.CURRENCY.getNumber(), dimIdMap.get(DimTypesEnum.CURRENCY.getNumber()));
        result.put("memberMap", memberMap);
        return result;
    }

    /**
     * Opens the bcm_unfoldtox modal with a close callback under UNFOLD_TO_X, so closedCallBack can
     * tell its result apart from other dialogs.
     */
    private void unfoldLevelToX() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_unfoldtox");
        param.setCustomParam("operationKey", "btn_unfoldtox");
        param.setCaption(ResManager.loadKDString("操作确认", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, UNFOLD_TO_X));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * Only the unfold-to-level dialog is handled here; its return data is cast to int and passed
     * to unfold, and when nothing is returned nothing happens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (UNFOLD_TO_X.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            int x = (int) closedCallBackEvent.getReturnData();
            this.unfold(x);
        }
    }

    /**
     * The order matters: the scheme and model fields are set first, then buildPageMeta creates and
     * fills the page F7 fields, and only then can buildSpreadHead read those F7 values for its
     * page filters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setModelAndCsl();
        this.buildPageMeta();
        this.buildSpreadHead();

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Adds a spread context-menu item under the key linkDetail, the name of the public method
        // below, limited to the viewport.
        spreadEasyInvoker.addContextMenuItem("linkDetail", ResManager.loadKDString("联查明细来源", "LinkDataTracePlugin_0", "fi-bcm-formplugin",new Object[0]), new String[]{"viewport"});

    }

    /**
     * Returns true unless the display-switch flag was put into ThreadCache, which lives for the
     * current thread; only the display-type toolbar path sets it, so header markers are normally
     * recomputed.
     */
    private boolean isRefreshHead() {

        return !ThreadCache.exists(IS_REFRESH_HEAD);
    }

    /**
     * Only changes whose new value is a DynamicObject, that is a member picked in a page F7,
     * trigger a reload. When no-data members are shown, the header stays valid and only values are
     * reloaded; otherwise the header is rebuilt, since which members have data depends on the page
     * members.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            boolean containNoData = (boolean) this.getModel().getValue("iscontainson");
            if (containNoData) {
                Sheet sheet = this.getEffectiveSheet();
                MDQADataQueryHelper.cleanValueForDataRange(this.getClientViewProxy(), this.getSpreadKey(),
                        sheet);
                this.refreshSpreadData(this.getRowAdnColDims(false).size() - 1, sheet.getMaxRowCount());
            } else {
                this.refreshPage();
            }

        }
    }

    /**
     * 刷新页面
     */
    private void refreshPage() {
        // The client spread is reset to an empty sheet and the sheet model is cleared and saved
        // before rebuilding, so buildSpreadHead starts from a blank model and old expanded rows
        // are not left behind.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(), MultiDimQAStyleService.getInitSpreadJson(0, 0));
        this.getEffectiveSheet().clear();
        this.cacheSpreadModel();
        this.buildSpreadHead();
    }

    /**
     * Only header cells react; a cell on the data crossing (ONCROSS) is ignored. The loading mask
     * is always removed in finally, and any failure is shown as an error notification instead of
     * escaping the event.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        Sheet sheet = this.getEffectiveSheet();
        if (PositionTypeEnum.ONCROSS != MDQADataQueryHelper.getPositionTypeEnum(row, col, sheet)) {
            this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...",
                    "AdjustTemplateBottomPlugin_4", "fi-bcm-formplugin"));
            try {
                this.doubleClickRowColHeaderCell(row, col);
                this.cacheSpreadModel();
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
            } finally {
                getView().hideLoading();
            }
        }
    }

    /**
     * Opens the source detail form in a new main tab for one data cell. It passes the model, the
     * cell value as redata and one (id, number) pair per dimension, and opens only when showTips
     * finds a dynamically calculated member.
     */
    public void linkDetail() {

        SpreadSelector selector = this.getSpreadSelector();
        Sheet sheet = this.getEffectiveSheet();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。", "LinkDataTracePlugin_2", "fi-bcm-formplugin",new Object[0]));
            return;
        }

        Cell cell = sheet.getCell(r, c);
        Map<String, Pair<Long, String>> pageDimMap = getPageAndHideDimMapNow();
        Map<String, Pair<Long, String>> cellInfo = getCelInfo(sheet, pageDimMap, r, c);
        if (showTips(cellInfo)) {
            return;
        }

        Map<String, Object> params = new HashMap<>(16);
        params.put(MODEL, getModelId());
        params.put("redata", cell.getValue());
        params.putAll(cellInfo);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_sourcedetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(parameter);
    }

    /**
     * Starts with the members of the row header at r and the column header at c, then lets the
     * current page members overwrite any same dimension. The result is empty when either header
     * object is null, for example when the cell lies in the header area.
     */
    private Map<String, Pair<Long, String>> getCelInfo(Sheet sheet, Map<String, Pair<Long, String>> pageDimMap, int r, int c) {
        Map<String, Pair<Long, String>> cellInfo = new LinkedHashMap<>();
        HeadObject rowHead = sheet.getRowHeader().get(r, false);
        HeadObject colHead = sheet.getColHeader().get(c, false);

        if (rowHead == null || colHead == null) {
            return cellInfo;
        }
        for (Map.Entry<String, Map<String, Object>> entry : rowHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        for (Map.Entry<String, Map<String, Object>> entry : colHead.getAllMemberMap().entrySet()) {
            cellInfo.put(entry.getKey(), Pair.onePair((Long) entry.getValue().get("id"), (String) entry.getValue().get("number")));
        }
        cellInfo.putAll(pageDimMap);
        return cellInfo;
    }

    /**
     * Returns true when the caller must stop. An empty map gives the invalid-cell tip; otherwise
     * the entity is skipped, and the scan stops at the first member whose storage type is DYNAMIC;
     * if none is dynamic, the not-dynamic tip is shown.
     */
    private boolean showTips(Map<String, Pair<Long, String>> cellInfo) {
        boolean isBreak = false;
        String modelNum = MemberReader.findModelNumberById(getModelId());
        if (!cellInfo.isEmpty()) {
            boolean isDynamic = false;
            for (Map.Entry<String, Pair<Long, String>> entry : cellInfo.entrySet()) {
                if (DimEntityNumEnum.ENTITY.getNumber().equals(entry.getKey())) {
                    continue;
                }
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), MemberReader.getEntityNumberByDim(modelNum, entry.getKey()), entry.getValue().p1);

                if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
                    isDynamic = true;
                    break;
                }
            }
            if (!isDynamic) {
                this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅动态计算的维度组合。", "LinkDataTracePlugin_3", "fi-bcm-formplugin",new Object[0]));
                isBreak = true;
            }
        } else {
            isBreak = true;
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。", "LinkDataTracePlugin_1", "fi-bcm-formplugin",new Object[0]));
        }
        return isBreak;
    }

    /**
     * Unlike getPageAndHideDimMap, which returns the members passed in when the form opened, this
     * reads the current value of each page F7, so members the user changed are used. Dimensions
     * with no F7 property or an empty F7 are left out.
     */
    private Map<String, Pair<Long, String>> getPageAndHideDimMapNow() {
        Map<String, Pair<Long, String>> pageDimMap = new LinkedHashMap<>();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(modelNum, entry.getKey());

            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = this.getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    pageDimMap.put(entry.getKey(), Pair.onePair(((DynamicObject) value).getLong("id"), ((DynamicObject) value).getString("number")));
                }
            }

        }
        return pageDimMap;
    }

    /**
     * pair.p2 tells whether the cell is in the row header. A leaf without the "+  " marker has
     * nothing to expand and returns quietly. Text starting with "+  " is expanded one level using
     * the -8888 value; otherwise the member is collapsed and the parent open count is reduced by
     * the removed count. Borders, header style and lock state are then refreshed in one batch.
     */
    private void doubleClickRowColHeaderCell(int r, int c) {
        Sheet sheet = this.getEffectiveSheet();
        Pair<Map<String, Object>, Boolean> pair = MDQADataQueryHelper.getSingleDimMemPair(r, c, sheet);
        Map<String, Object> memberMap = pair.p1;
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        // isleaf defaults to "true", so a member with no stored flag is treated as a leaf unless
        // its text still carries the expand marker.
        if (memberMap.getOrDefault("isleaf", "true").toString().equals(String.valueOf(true))
                && !showValue.toString().contains("+  ")) {
            return;
        }

        if (pair.p2) {
            if (showValue.toString().startsWith("+  ")) {

                this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, true);
            } else {

                int openCount = MultiDimQAStyleService.packUpRowOrCol(
                        new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                        memberMap, r, c, sheet, true);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
            }
        } else {
            if (showValue.toString().startsWith("+  ")) {

                this.expandRowOrColDimMems(sheet, r, c, true, -8888, memberMap, false);
            } else {

                int openCount = MultiDimQAStyleService.packUpRowOrCol(
                        new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                        memberMap, r, c, sheet, false);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
            }
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        MultiDimQAStyleService.setSpreadBorder(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, false);
        MultiDimQAStyleService.setDataCellLockStatus(invoker, sheet, this.getModelId());
        invoker.startToInvoke();
    }

    /**
     * 展开表头单元格的下级成员，返回插入的行/列数
     *
     * @param sheet
     * @param r
     * @param c
     * @param updateParent
     * @param x
     * @param memberMap
     * @param isRow
     * @return
     */
    private int expandRowOrColDimMems(Sheet sheet, int r, int c, boolean updateParent, int x, Map<String, Object> memberMap,
                                      boolean isRow) {


        // The header on the clicked side supplies the dimension count used below to lock and
        // colour the new header cells.
        Header header = sheet.getHeader(isRow);
        int dimSize = header.getDimNums().size();

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");

        // Dimension number of the clicked header cell; intercompany is handled differently because
        // its children are taken from the data rather than from the tree.
        String dim = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet).p2;

        // Besides returning the child combinations, the first call in a request queries and caches
        // the OLAP data that the no-data filter below depends on.
        List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c, x);

        int init = dimAndMember.length;
        // An empty child list ends here with openCount 0, except for intercompany, whose children
        // filterNoDataDimMember builds from the cached data keys.
        if (dimAndMember.length == 0 && !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim)) {
            memberMap.put("openCount", 0);
            return 0;
        }
        // A null result, which happens when no data is cached or nothing survives the filter,
        // counts as zero children.
        dimAndMember = this.filterNoDataDimMember(dimAndMember, memberMap, isRow, r, c);
        int current = dimAndMember == null ? 0 : dimAndMember.length;
        if (current == 0) {

            // Only a one-level expansion (the -8888 value) tips at once; level expansions only set
            // the flag, and unfold shows a single tip at the end.
            if (x == -8888) {
                this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin",new Object[0]));
            }
            ThreadCache.put(EXIST_NO_DATA_MERGE_NODE, true);
            return 0;
        }
        // After the blank slots are inserted, the marker flips from "+  " to "-  " and openCount
        // records how many slots were added, so a later collapse knows how many rows or columns
        // belong to this member.
        int insertCount = insertSpaceRowOrCol(this.getClientViewProxy(), this.getSpreadKey(),
                dimAndMember, r, c, sheet, isRow);
        String newCellValue = value.replace("+  ", "-  ");
        memberMap.put("msv", newCellValue);
        memberMap.put("openCount", insertCount);
        sheet.getCell(r, c).setValue(newCellValue);
        invoker.updataValue(r, c, newCellValue);
        invoker.setBatch(true);
        this.addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker, isRow);
        // 还需要保证父亲节点正确的openCount
        if (updateParent) {
            int ctIndex = isRow ? r : c;
            // Parents are updated here only for one-level and all-level expansions; for a fixed
            // depth, expandRowOrColDimMemsToXLevel adds the total to the parents once all nested
            // expansions are done.
            if (x == -9999 || x == -8888) {
                int count = MDQADataQueryHelper.getValue(memberMap, "openCount", 0);
                MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, count, true, ctIndex);
            }
        }

        // New header cells are locked and greyed, and the style of the data cells in the new rows
        // or columns is cleared.
        if (isRow) {
            invoker.lockCell(r + 1, 0, insertCount, dimSize);
            MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
            invoker.clearCellsStyle(r + 1, dimSize, insertCount, sheet.getMaxColHeaderSize() - dimSize);
        } else {
            List<Integer> colIndexs = new ArrayList<>(16);
            for (int i = 0; i < insertCount; i++) {
                colIndexs.add(i + c + 1);
            }
            invoker.setColumnsWidth(colIndexs, 150);

            invoker.lockCell(0, c + 1, dimSize, insertCount);
            MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1, dimSize, insertCount, "#D9D9D9", false);
            invoker.clearCellsStyle(dimSize, c + 1, sheet.getMaxRowHeaderSize() - dimSize, insertCount);
        }
        // Rows reload only the inserted rows, while a new column crosses every row, so the whole
        // data area is reloaded. beginRow - 1 is passed because refreshSpreadData adds one; for
        // example r = 5 and insertCount = 3 reload rows 6 to 8.
        int beginRow;
        int maxRowCount;
        if (isRow) {
            beginRow = r + 1;
            maxRowCount = insertCount + beginRow;
        } else {
            beginRow = sheet.getColHeader().getDimNums().size();
            maxRowCount = sheet.getMaxRowHeaderSize();
        }
        invoker.startToInvoke();
        refreshSpreadData(beginRow - 1, maxRowCount);
        // The whole sheet is locked again, since inserting rows or columns on the client adds
        // unlocked cells.
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), this.getSpreadKey(), true, 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        return insertCount;
    }

    /**
     * 过滤掉无数据的维成员
     *
     * @param dimAndMember
     * @return
     */

    private List<IDNumberTreeNode>[] filterNoDataDimMember(List<IDNumberTreeNode>[] dimAndMember, Map<String, Object> memberMap, boolean isRow, int r, int c) {

        // Without the OLAP result cached by getRowColIDNumberTreeNodes nothing can be checked, and
        // null tells the caller there is nothing to insert.
        Map<String, Object> result = (Map<String, Object>) ThreadCache.get(ALL_OLAP_DATA_CACHE);
        if (result == null) {
            return null;
        }
        // Intercompany children are read from the data keys. A key passes when each other
        // dimension on the clicked side equals the clicked header's member and its intercompany
        // member is a child of the clicked member; the keys set drops combinations already
        // collected.
        if (dimAndMember == null || dimAndMember.length == 0) {

            String num = memberMap.get("number").toString();
            IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(this.getModelNumber(), SysDimensionEnum.InternalCompany.getNumber(), num);
            Header header = this.getEffectiveSheet().getHeader(isRow);
            Map<String, Map<String, Object>> allMemberMap = header.getObjects().get(isRow ? r : c).getAllMemberMap();
            List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
            // Data keys hold row members first, so a column header's segment starts after the
            // row-dimension count; for rows it starts at position 0.
            int start = isRow ? 0 : (this.getEffectiveSheet().getRowHeader().getDimNums().size());
            Set<String> keys = new HashSet<>(16);
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String[] splits = entry.getKey().split("\\" + SPLIT);
                List<IDNumberTreeNode> nodes = new ArrayList<>(10);
                StringJoiner key = new StringJoiner(SPLIT);
                if (isRow) {
                    boolean isPass = true;
                    for (int i = start; i < header.getDimNums().size(); i++) {
                        String mem = splits[i];
                        String dim = header.getDimNums().get(i);
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim)) {
                            if (node.getParent() != null && node.getParent().getId().equals(parentNode.getId())) {
                                nodes.add(node);
                            } else {
                                isPass = false;
                                break;
                            }
                        } else if (allMemberMap.get(dim).get("number").equals(mem)) {
                            nodes.add(node);
                        } else {
                            isPass = false;
                            break;
                        }

                    }
                    if (isPass) {
                        nodes.stream().forEach(node1 -> key.add(node1.getNumber()));
                        if (keys.add(key.toString())) {
                            res.add(nodes);
                        }
                    }
                } else {
                    boolean isPass = true;
                    for (int i = start; i < splits.length; i++) {
                        String mem = splits[i];
                        String dim = header.getDimNums().get(i - start);
                        IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), dim, mem);
                        if (SysDimensionEnum.InternalCompany.getNumber().equals(dim) && (node.getParent() == null || !node.getParent().getId().equals(parentNode.getId()))) {
                            isPass = false;
                            break;
                        }
                        nodes.add(node);
                    }
                    if (isPass) {
                        nodes.stream().forEach(node1 -> key.add(node1.getNumber()));
                        if (keys.add(key.toString())) {
                            res.add(nodes);
                        }
                    }
                }
            }
            return res.toArray(new List[0]);
        }
        Sheet sheet = getEffectiveSheet();
        Object shouldFilter = this.getModel().getValue("iscontainson");
        getPageCache().put("iscontainson",String.valueOf(shouldFilter));

        // Filtering only happens when no-data members are excluded; the current flag is first
        // stored in the page cache so the refresh button can compare against it.
        if (shouldFilter instanceof Boolean && !(boolean) shouldFilter) {
            // Each header on the opposite side gives the key segment it adds to every data key.
            // For the entity side, positions 0, 1 and 2 are entity, process and currency; a
            // relation process uses the entity's parent_son number, and the process number goes
            // through switchProcess, the same form the query keys use.
            List<HeadObject> headObjects = isRow ? sheet.getColHeader().getObjects() : sheet.getRowHeader().getObjects();
            List<List<String>> pairs = new ArrayList<>(10);

            headObjects.forEach(headObject -> {
                if (headObject != null) {
                    List<IDNumberTreeNode> pair1 = new ArrayList<>(10);
                    for (String dimNum : sheet.getHeader(!isRow).getDimNums()) {
                        Long id = (Long) headObject.getAllMemberMap().get(dimNum).get("id");
                        pair1.add(MemberReader.findMemberById(this.getModelId(), MemberReader.getEntityNumberByDim(this.getModelNumber(), dimNum), id));
                    }

                    //  组合成数据集的key
                    Header header = sheet.getHeader(!isRow);
                    List<String> dimNum = header.getDimNums();
                    List<String> list = new ArrayList<>(10);

                    if (dimNum.contains(DimEntityNumEnum.ENTITY.getNumber())) {

                        if (OrgRelaProcessMembPool.isRelaProcess(pair1.get(1).getNumber())) {
                            list.add(pair1.get(0).getParent_SonNumber());
                        } else {
                            list.add(pair1.get(0).getNumber());
                        }
                        list.add(this.switchProcess(pair1.get(1).getNumber()));
                        list.add(pair1.get(2).getNumber());

                    } else {
                        for (IDNumberTreeNode node1 : pair1) {
                            list.add(node1.getNumber());
                        }
                    }
                    pairs.add(list);
                }
            });
            // Members appearing anywhere in the data, per dimension, give a cheap first check
            // before exact keys are built.
            Map<String, Set<String>> existDataMap = this.getExistDataMap(this.getRowAdnColDims(true), this.getRowAdnColDims(false), result);

            if (existDataMap.size() > 0) {
                List<List<IDNumberTreeNode>> afterFilter = new ArrayList<>(10);
                for (List<IDNumberTreeNode> idNumberTreeNodes : dimAndMember) {
                    boolean bothIn = true;
                    for (IDNumberTreeNode idNumberTreeNode : idNumberTreeNodes) {
                        // A candidate is dropped as soon as any of its members appears in no data
                        // key at all.
                        if (bothIn && !existDataMap.get(idNumberTreeNode.getDimNumber()).contains(
                                idNumberTreeNode.getNumber())) {
                            bothIn = false;
                        }
                    }
                    if (!bothIn) {
                        continue;
                    }
                    // For a row candidate the key is its own segment followed by an opposite
                    // column segment, e.g. A|B plus E1|P1|C1 gives A|B|E1|P1|C1. One matching
                    // opposite header is enough to keep the candidate.
                    if (isRow) {
                        StringJoiner start = new StringJoiner(SPLIT);
                        if (sheet.getRowHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                            IDNumberTreeNode processNode = idNumberTreeNodes.get(1);
                            if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                start.add(idNumberTreeNodes.get(0).getParent_SonNumber());
                            } else {
                                start.add(idNumberTreeNodes.get(0).getNumber());
                            }
                            start.add(this.switchProcess(processNode.getNumber()));
                            start.add(idNumberTreeNodes.get(2).getNumber());
                        } else {
                            for (IDNumberTreeNode idNumberTreeNode : idNumberTreeNodes) {
                                start.add(idNumberTreeNode.getNumber());
                            }
                        }

                        for (List<String> pair : pairs) {
                            StringJoiner end = new StringJoiner(SPLIT);

                            for (String num : pair) {
                                end.add(num);
                            }
                            String key = start.toString();
                            if (end.length() > 0) {
                                key = key + SPLIT + end;
                            }
                            if (result.containsKey(key)) {
                                afterFilter.add(idNumberTreeNodes);
                                break;
                            }

                        }
                    } else {
                        // For a column candidate the order is reversed: the opposite row segment
                        // comes first and the candidate segment follows, matching the
                        // row-then-column order of the query dimensions.
                        for (List<String> pair : pairs) {
                            StringJoiner start = new StringJoiner(SPLIT);

                            for (String num : pair) {
                                start.add(num);
                            }
                            StringJoiner end = new StringJoiner(SPLIT);
                            if (sheet.getColHeader().getDimNums().contains(DimEntityNumEnum.ENTITY.getNumber())) {
                                IDNumberTreeNode processNode = idNumberTreeNodes.get(1);
                                if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                                    end.add(idNumberTreeNodes.get(0).getParent_SonNumber());
                                } else {
                                    end.add(idNumberTreeNodes.get(0).getNumber());
                                }
                                end.add(this.switchProcess(processNode.getNumber()));
                                end.add(idNumberTreeNodes.get(2).getNumber());
                            } else {
                                for (IDNumberTreeNode idNumberTreeNode : idNumberTreeNodes) {
                                    end.add(idNumberTreeNode.getNumber());
                                }
                            }
                            String key = start.toString();
                            if (end.length() > 0) {
                                key = key + SPLIT + end;
                            }
                            if (result.containsKey(key)) {
                                afterFilter.add(idNumberTreeNodes);
                                break;
                            }

                        }
                    }

                }
                return afterFilter.toArray(new List[0]);

            }
            return null;

        } else {

            // With no-data members included, every child is kept unchanged.
            return dimAndMember;
        }
    }

    /**
     * Reuses the OLAP result cached in this request when there is one; otherwise it queries with
     * the members currently in the headers. Values are written for rows beginRow + 1 through
     * maxRowCount - 1, and corner marks are redrawn when enabled.
     */
    private void refreshSpreadData(int beginRow, int maxRowCount) {
        Sheet sheet = this.getEffectiveSheet();
        Map<String, Object> result;
        if (ThreadCache.get(ALL_OLAP_DATA_CACHE) == null) {
            SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                    this.getRowAdnColDims(false), Collections.emptyList());
            result = OlapServiceHelper.queryData(queryInfo,
                    MemberReader.findModelNumberById(Long.valueOf(this.getModelId())));
        } else {
            result = (Map<String, Object>) ThreadCache.get(ALL_OLAP_DATA_CACHE);
        }
        List<Map<String, Object>> cellValues = this.updateCellValues(result, sheet, beginRow + 1, maxRowCount - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet, cellValues);
        if (this.isShowDataSourceTag()) {
            this.setCornerMark();
        }
        this.cacheSpreadModel();
    }

    /**
     * Selects the source measure over all row and column dimensions. A dimension whose member set
     * is empty gets no filter, and changeSQLBuilder rewrites the process members just before the
     * query runs.
     */
    private MDResultSet queryOlap(String modelNum, Set<String> allDims, Map<String, Set<String>> filter) {
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_SOURCE.getField()});
        sql.addSelectField(allDims.toArray(new String[0]));
        filter.forEach((dim, members) -> {
            Set<String> set = new HashSet<>(members);
            if (set.size() > 0) {
                sql.addFilter(dim, set.toArray(new String[0]));
            }
        });
        this.changeSQLBuilder(sql);
        return OlapServiceHelper.queryData(sql);
    }

    /**
     * 按数据来源给数据单元格设置角标
     */
    private void setCornerMark() {
        // The filter takes a single member per page F7 that has a value, plus every member in the
        // headers. Entities also add their parent-prefixed number, and processes add the
        // switchProcess form alongside the original.
        Set<String> allDims = new LinkedHashSet<>(16);
        Map<String, Set<String>> filter = new HashMap<>(16);
        allDims.addAll(this.getRowAdnColDims(true));
        allDims.addAll(this.getRowAdnColDims(false));
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();
        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = this.getModel().getValue(f7Key);
                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = this.switchProcess(memNum);
                    }
                    filter.put(entry.getKey(), Collections.singleton(memNum));
                }
            }
        }
        Sheet sheet = this.getEffectiveSheet();
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach(headObject -> {
            if (headObject != null) {
                headObject.getAllMemberMap().forEach((key, val) -> {
                    filter.putIfAbsent(key, new HashSet<>(16));
                    filter.get(key).add(val.get("number").toString());
                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber())) {
                        if (StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                            filter.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                        }
                    } else if (key.equals(DimEntityNumEnum.PROCESS.getNumber())) {
                        filter.get(key).add(this.switchProcess(val.get("number").toString()));
                    }
                });
            }
        });
        List<Map<String, Object>> allCells = new ArrayList<>();
        MDResultSet resultSet = this.queryOlap(this.getModelNumber(), allDims, filter);
        Map<String, Object> resulSetMap = resultSet.asMap();
        // The data area starts after the column-header rows and after the row-header columns;
        // every cell in it is first queued with an empty mark.
        int beginRow = sheet.getColHeader().getDimNums().size();
        int endRow = sheet.getMaxRowHeaderSize() - 1;
        List<Map<String, Object>> sourceValues = this.updateCellValues(resulSetMap, sheet, beginRow, endRow, false);
        for (int j = beginRow; j <= endRow; j++) {
            for (int i = sheet.getRowHeader().getDimNums().size(); i < sheet.getMaxColHeaderSize(); i++) {
                allCells.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, ""));
            }
        }
        // 先清除全部角标，再给有来源的单元格添加
        this.addOrDelCorner(allCells, false);
        if (sourceValues.size() > 0) {
            this.addOrDelCorner(sourceValues, true);
        }
    }

    /**
     * Builds one client parameter per cell, each with a one-by-one range, and sends them all in a
     * single setCornerMark call. When adding, the text is the OlapSourceEnum number of the cell's
     * source value; when clearing, it is empty. A missing row or column index defaults to 0.
     */
    private void addOrDelCorner(List<Map<String, Object>> sourceValues, boolean isAdd) {
        List<Map<String, Object>> parameters = new ArrayList<>(1);
        for (Map<String, Object> cellValue : sourceValues) {
            Map<String, Integer> range = new HashMap<>(4);
            int row = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.R.k(), "0").toString());
            int col = Integer.parseInt(cellValue.getOrDefault(SpreadProperties.UpdataValueMethod.C.k(), "0").toString());
            List<Map<String, Integer>> ranges = new ArrayList<>(sourceValues.size());
            range.put("r", row);
            range.put("c", col);
            range.put("rc", 1);
            range.put("cc", 1);
            ranges.add(range);
            Map<String, Object> parameter = new HashMap<>(6);
            parameter.put("range", ranges.toArray());
            parameter.put("vi", isAdd);
            parameter.put("text", isAdd ? OlapSourceEnum.getNumber(cellValue.get(SpreadProperties.UpdataValueMethod.V.k())) : "");
            parameter.put("bc", "#5582f3");
            parameter.put("fc", "white");
            parameter.put("pos", new int[]{3});
            parameters.add(parameter);
        }
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "setCornerMark", this.getSpreadKey(), parameters.toArray());
    }

    /**
     * Applies the same mapping as switchProcess to the process filter, in place: EIRpt becomes
     * IRpt and ERAdj becomes RAdj, so the source query matches how the data is stored. Other
     * filters are left untouched.
     */
    private void changeSQLBuilder(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (Pair<String, String[]> filter : filters) {
            if ("Process".equals(filter.p1)) {
                String[] member = filter.p2;
                for (int i = 0; i < member.length; i++) {
                    if ("EIRpt".equals(member[i])) {
                        member[i] = "IRpt";
                    } else if ("ERAdj".equals(member[i])) {
                        member[i] = "RAdj";
                    }
                }
                sql.replaceOrAddFilter("Process", member);
            }
        }
    }

    /**
     * The check box is honoured only when the model has the source measure; otherwise marks are
     * never drawn.
     */
    private boolean isShowDataSourceTag() {
        boolean flag = Boolean.FALSE;
        if (OlapCommandUtil.checkMeasure(MemberReader.findModelNumberById(this.getModelId()),
                FacTabFieldDefEnum.FIELD_SOURCE.getField())) {
            flag = (boolean) this.getModel().getValue(IS_DATASOURCE_TAG);
        }
        return flag;
    }

    /**
     * Inserts totalSize rows or columns both in the sheet model and on the client, placing the new
     * slots right after the clicked header. The clicked header object is read first and set back
     * at its index afterwards, and the slot at index + totalSize gets a fresh HeadObject, so the
     * clicked member stays put and the new slots follow it. The client range starts at index + 1.
     */
    private int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, List<IDNumberTreeNode>[] dimAndMember,
                                    int r, int c, Sheet sheet, boolean isH) {
        List<IDNumberTreeNode> idNumberTreeNodes = dimAndMember[0];
        int totalSize = dimAndMember.length;
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        Map<String, Object> data = new HashMap<>(16);
        int index = isH ? r : c;
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        HeadObject headObject = header.get(index, false);
        for (int j = 0; j < totalSize; j++) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        header.getObjects().set(index, headObject);
        header.getObjects().set(index + totalSize, new HeadObject());
        map.put("data", rangeList);
        int size = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
            invoker.lockCell(r, 0, 1, size);
        } else {
            invoker.lockCell(0, c, size, 1);
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        return totalSize;
    }

    /**
     * Returns null when the cell is not a header cell. An entity header expands by the process
     * rules of getNextLevel; intercompany returns no combinations, since the no-data filter builds
     * them; other dimensions cross the clicked member's children with the other dimensions'
     * current members.
     */
    public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c, int x) {
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            return null;
        }
        HeadObject headObject = tuple.p1;
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        if (headObject != null) {
            boolean isRow = tuple.p3;
            Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
            List<String> dimNums = header.getDimNums();
            Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
            if (DimEntityNumEnum.ENTITY.getNumber().equals(tuple.p2)) {
                Map<String, Object> processMap = headObject.getSingleDimMember(DimEntityNumEnum.PROCESS.getNumber());
                Map<String, Object> currencyMap = headObject.getSingleDimMember(DimEntityNumEnum.CURRENCY.getNumber());
                Map<String, Object> entityMap = headObject.getSingleDimMember(DimEntityNumEnum.ENTITY.getNumber());
                MemberReader.findProcessMemberById(modelNum, Long.parseLong(processMap.get("id").toString()));
                MemberReader.findCurrencyMemberById(modelNum, Long.parseLong(currencyMap.get("id").toString()));
                MemberReader.findEntityMemberById(modelNum, Long.valueOf(Long.parseLong(entityMap.get("id").toString())));
                res = this.getNextLevel(entityMap.getOrDefault("number", "").toString(),
                        processMap.getOrDefault("number", "").toString(),
                        currencyMap.getOrDefault("number", "").toString());
            } else if (!DimEntityNumEnum.INTERCOMPANY.getNumber().equals(tuple.p2)) {
                List<IDNumberTreeNode>[] result = this.addCommonNodes(r, c, tuple, headObject, isRow, dimNums, memberMap);
                if (result != null) {
                    List<List<IDNumberTreeNode>> allNodes = Arrays.stream(result).collect(Collectors.toList());
                    this.descartes(allNodes, res, 0, new ArrayList<>());
                }
            }
            // 首次展开时按目标层级查询全部数据并放入线程缓存
            if (ThreadCache.get(ALL_OLAP_DATA_CACHE) == null) {
                List<List<IDNumberTreeNode>> all = new ArrayList<>(res);
                if (x == -8888) {
                    this.addXDims(all, 1, tuple.p2, res);
                } else if (x == -9999) {
                    this.addXDims(all, 999, tuple.p2, res);
                } else {
                    this.addXDims(all, x + 1, tuple.p2, res);
                }
                SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                        this.getRowAdnColDims(false), all);
                Map<String, Object> result = OlapServiceHelper.queryData(queryInfo,
                        MemberReader.findModelNumberById(Long.valueOf(this.getModelId())));
                ThreadCache.put(ALL_OLAP_DATA_CACHE, result);
            }
        }
        return res.toArray(new List[0]);
    }

    /**
     * The dimensions are added row first, then column, which fixes the order of the members in
     * each data key. Filters cover every current header member plus the given combinations, with
     * the process in its switchProcess form and the entity's parent_son number added. The
     * intercompany filter is dropped when intercompany is on a side, so every intercompany member
     * comes back.
     */
    private SelectCommandInfo getAllSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims,
                                                      List<List<IDNumberTreeNode>> all) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);
        this.addRowAndColFilter(sheet, listMap);
        for (List<IDNumberTreeNode> nodes : all) {
            for (IDNumberTreeNode node : nodes) {
                listMap.putIfAbsent(node.getDimNumber(), new HashSet<>(16));
                String number = node.getNumber();
                if (node.getDimNumber().equals(SysDimensionEnum.Process.getNumber())) {
                    number = this.switchProcess(number);
                    listMap.get(node.getDimNumber()).add(number);
                }
                listMap.get(node.getDimNumber()).add(number);
                if (node.getDimNumber().equals(DimEntityNumEnum.ENTITY.getNumber())) {
                    listMap.get(node.getDimNumber()).add(node.getParent_SonNumber());
                }
            }
        }
        if (rowColDimNumberList.contains(SysDimensionEnum.InternalCompany.getNumber())) {
            listMap.remove(SysDimensionEnum.InternalCompany.getNumber());
        }
        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    /**
     * 逐层向下展开x层，展开的成员组合追加到res
     */
    private void addXDims(List<List<IDNumberTreeNode>> res, int x, String dim, List<List<IDNumberTreeNode>> cur) {
        // Adds up to x levels below cur into res, recursing on each new level until x reaches 0 or
        // a level is empty. For a normal dimension, the member at that dimension's position is
        // replaced by each child not marked SKIP, and leaves give nothing. For example, with x = 1
        // and cur = [A|X], where A has children A1 and A2, it adds A1|X and A2|X. Intercompany
        // adds nothing, and the entity uses getNextLevel on positions 0, 1 and 2.
        if (cur.isEmpty() || x == 0) {
            return;
        }
        x--;
        List<List<IDNumberTreeNode>> next = new ArrayList<>(10);
        if (!DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
            int index = 0;
            for (IDNumberTreeNode node : cur.get(0)) {
                if (node.getDimNumber().equals(dim)) {
                    break;
                }
                index++;
            }
            if (!dim.equals(DimEntityNumEnum.INTERCOMPANY.getNumber())) {
                for (List<IDNumberTreeNode> re : cur) {
                    IDNumberTreeNode node = re.get(index);
                    if (!node.isLeaf()) {
                        List<IDNumberTreeNode> list = node.getChildren().stream()
                                .filter(child -> !AggOprtEnum.SKIP.name.equals(child.getAggOprt()))
                                .collect(Collectors.toList());
                        for (IDNumberTreeNode treeNode : list) {
                            List<IDNumberTreeNode> row = new ArrayList<>(10);
                            for (int i = 0; i < re.size(); i++) {
                                if (i == index) {
                                    row.add(treeNode);
                                } else {
                                    row.add(re.get(i));
                                }
                            }
                            next.add(row);
                        }
                    }
                }
            }
        } else {
            for (List<IDNumberTreeNode> re : cur) {
                List<List<IDNumberTreeNode>> nextLevel = this.getNextLevel(re.get(0).getNumber(), re.get(1).getNumber(),
                        re.get(2).getNumber());
                next.addAll(nextLevel);
            }
        }
        res.addAll(next);
        if (x > 0) {
            this.addXDims(res, x, dim, next);
        }
    }

    /**
     * 求各维度成员的笛卡尔积
     */
    public void descartes(List<List<IDNumberTreeNode>> allNodes, List<List<IDNumberTreeNode>> result, int layer,
                          List<IDNumberTreeNode> currentList) {
        // Builds the Cartesian product depth-first, copying the partial list at each step. An
        // empty layer adds no member and is skipped, and an empty last layer adds the partial list
        // as it is. For example, [[a, b], [x]] gives [a, x] and [b, x].
        if (layer < allNodes.size() - 1) {
            if (allNodes.get(layer).size() == 0) {
                this.descartes(allNodes, result, layer + 1, currentList);
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<IDNumberTreeNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    this.descartes(allNodes, result, layer + 1, list);
                }
            }
        } else if (layer == allNodes.size() - 1) {
            if (allNodes.get(layer).size() == 0) {
                result.add(currentList);
            } else {
                for (int i = 0; i < allNodes.get(layer).size(); i++) {
                    List<IDNumberTreeNode> list = new ArrayList<>(currentList);
                    list.add(allNodes.get(layer).get(i));
                    result.add(list);
                }
            }
        }
    }

    /**
     * Id of the member selected in the page F7 of the dimension, or 0 when there is no such field
     * or it is empty; openOnEIRpt uses 0 to skip the merge-control lookup.
     */
    private long getPageDimId(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
        long id = 0L;
        if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = this.getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                id = ((DynamicObject) value).getLong("id");
            }
        }
        return id;
    }

    /**
     * Number of the member selected in the page F7 of the dimension, or an empty string when there
     * is no such field or it is empty.
     */
    private String getPageDimNum(String dimNum) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        String f7Key = sugarF7Key(MemberReader.getEntityNumberByDim(modelNum, dimNum), dimNum);
        String num = "";
        if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
            Object value = this.getModel().getValue(f7Key);
            if (value instanceof DynamicObject) {
                num = ((DynamicObject) value).getString("number");
            }
        }
        return num;
    }

    /**
     * In a row header the dimension's position is the clicked column, and in a column header it is
     * the clicked row. That position gets the visible children, and every other position gets the
     * single member the header already holds. The result stays null when there are no children.
     */
    private List<IDNumberTreeNode>[] addCommonNodes(int r, int c, Tuple<HeadObject, String, Boolean> tuple,
                                                    HeadObject headObject, boolean isRow, List<String> dimNums,
                                                    Map<String, Object> memberMap) {
        List<IDNumberTreeNode>[] result = null;
        int index = isRow ? c : r;
        List<IDNumberTreeNode> idNumberTreeNodes = this.getShowChildren(r, c, memberMap, isRow, tuple.p2);
        boolean isleaf = idNumberTreeNodes.size() > 1;
        if (!idNumberTreeNodes.isEmpty()) {
            result = new List[dimNums.size()];
            for (int i = 0; i < result.length; i++) {
                if (i == index) {
                    result[i] = idNumberTreeNodes;
                } else {
                    String dimNum = dimNums.get(i);
                    Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
                    IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(),
                            DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                            MDQADataQueryHelper.getValue(otherDimMap, "id", Long.valueOf(0L)));
                    if (node != null) {
                        result[i] = Collections.singletonList(node);
                    }
                }
            }
        }
        return result;
    }

    /**
     * When the node found by id has no children, it looks the member up again by number. SKIP
     * children are removed and the rest sorted by dSeq, so new headers follow the configured
     * order.
     */
    private List<IDNumberTreeNode> getShowChildren(int r, int c, Map<String, Object> memberMap, boolean isShowRow,
                                                   String dimNum) {
        long memberId = MDQADataQueryHelper.getValue(memberMap, "id", 0L);
        IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(), DimEntityNumEnum.getEntieyNumByNumber(dimNum),
                memberId);
        if (node.getChildren().isEmpty()) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            String dimMenNum = MDQADataQueryHelper.getValue(memberMap, "number", "");
            node = MemberReader.findMemberByNumber(modelNum, dimNum, dimMenNum);
        }
        List<IDNumberTreeNode> childs = node.getChildren();
        childs = childs.stream().filter(n -> !AggOprtEnum.SKIP.name.equals(n.getAggOprt())).collect(Collectors.toList());
        childs.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
        return childs;
    }

    /**
     * Each new header member gets the clicked member's cellFlag as openParent, which links it to
     * the expanded header. Display text is then written for the new range, and indentation is
     * applied for rows only.
     */
    private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<IDNumberTreeNode>[] dimAndMember,
                                         SpreadEasyInvoker invoker, boolean isRow) {
        int start;
        int dimIdx;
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
        String openParent = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
        int i = this.buildRowColHeader(sheet, dimAndMember, isRow, start + 1, false, openParent);
        this.setRowOrColHeaderValue(invoker, sheet, start, start + i, this.getShowType(), isRow);
        if (isRow) {
            MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);
        }
    }

    /**
     * Fills one header object per combination, starting at start. isLoadAll clears the header
     * first and skips the openParent tag. Returns the number of header objects written.
     */
    private int buildRowColHeader(Sheet sheet, List<IDNumberTreeNode>[] dimAndMember, boolean isRow, int start,
                                  boolean isLoadAll, String openParent) {
        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        if (isLoadAll) {
            header.clear();
        }
        int idx = 0;
        for (List<IDNumberTreeNode> numberTreeNodes : dimAndMember) {
            HeadObject headObject = header.get(idx + start, true);
            int index = 0;
            for (IDNumberTreeNode node : numberTreeNodes) {
                String dimNum = node.getDimNumber();
                headObject.addMember(dimNum, MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap()));
                if (!isLoadAll && org.apache.commons.lang3.StringUtils.isNotEmpty(openParent)) {
                    headObject.getSingleDimMember(dimNum).put("openParent", openParent);
                }
            }
            idx++;
        }
        return dimAndMember.length;
    }

    /**
     * Covers start + 1 through end inclusive. On the entity side, after each header's text is
     * written, the entity cell, always the first dimension, gets "+  " only if isUnfold allows it
     * and, when no-data members are excluded and data is cached, a child has data; otherwise it
     * gets PREFIX. isleaf is stored as the opposite, which a later double-click reads.
     */
    private void setRowOrColHeaderValue(SpreadEasyInvoker invoker, Sheet sheet, int start, int end, String showType,
                                        boolean isRow) {
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (dimNums.contains(SysDimensionEnum.Entity.getNumber())) {
            List<HeadObject> headObjects = header.getObjects();
            for (int i = start + 1; i <= end; i++) {
                HeadObject headObject = headObjects.get(i);
                headObject.setIndex(i);
                this.setCellValue(invoker, sheet, showType, isRow, dimNums, headObject);
                Map<String, Object> entityMap = headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber());
                Map<String, Object> processMap = headObject.getAllMemberMap().get(SysDimensionEnum.Process.getNumber());
                Map<String, Object> currencyMap = headObject.getAllMemberMap().get(SysDimensionEnum.Currency.getNumber());
                if (this.isRefreshHead()) {
                    boolean canUnfold = this.isUnfold((String) entityMap.get("number"), (String) processMap.get("number"),
                            (String) currencyMap.get("number"));
                    dimNums.indexOf(SysDimensionEnum.Entity.getNumber());
                    int row = isRow ? headObject.getIndex() : 0;
                    int col = isRow ? 0 : headObject.getIndex();
                    Cell cell = sheet.getCell(row, col);
                    boolean shouldFilter = (boolean) this.getModel().getValue("iscontainson");
                    boolean existData = true;
                    if (!shouldFilter && ThreadCache.get(ALL_OLAP_DATA_CACHE) != null) {
                        Map<String, Object> result = (Map<String, Object>) ThreadCache.get(ALL_OLAP_DATA_CACHE);
                        existData = this.checkExistEntityData(result, entityMap.get("number").toString(),
                                (String) processMap.get("number"), (String) currencyMap.get("number"), isRow);
                    }
                    boolean add = existData && canUnfold;
                    String newValue = add ? "+  " + cell.getValue() : PREFIX + cell.getValue();
                    headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("msv", newValue);
                    headObject.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("isleaf", !add);
                    cell.setValue(newValue);
                    invoker.updataValue(row, col, newValue);
                }
            }
        } else {
            header.iteratorObjects(start + 1, end, e -> this.setCellValue(invoker, sheet, showType, isRow, dimNums, e));
        }
    }

    /**
     * Writes each dimension's display text to the client and to the sheet model. For a row header
     * the object's index is the row and the dimension position the column; for a column header the
     * two are swapped. The cells are flagged as unchanged.
     */
    private void setCellValue(SpreadEasyInvoker invoker, Sheet sheet, String showType, boolean isRow,
                              List<String> dimNums, HeadObject e) {
        for (int i = 0; i < dimNums.size(); i++) {
            String showValue = this.getShowValue(e, showType, dimNums.get(i));
            invoker.updataValue(isRow ? e.getIndex() : i, isRow ? i : e.getIndex(), showValue);
            Cell cell = sheet.getCell(isRow ? e.getIndex() : i, isRow ? i : e.getIndex());
            cell.setValue(showValue);
            cell.setChangeVal(false);
        }
    }

    /**
     * 按显示方式（编码、名称、编码|名称）生成表头单元格的显示值
     */
    public String getShowValue(HeadObject headObject, String showType, String dimNum) {
        Map<String, Object> map = headObject.getAllMemberMap().get(dimNum);
        if (map.isEmpty()) {
            return "";
        }
        String displayContent = map.getOrDefault("msv", "").toString();
        // The regex strips the leading blanks, optional "+  " or "-  " and blanks that follow, and
        // the difference in length minus one gives the last index of that prefix. For "  +
        // A|Name" the prefix "  +  " is 5 long, so lasted is 4 and the prefix is kept. With no
        // prefix lasted is -1, and a lone one-character prefix gives 0; both keep nothing.
        int lasted = displayContent.length() - displayContent.replaceFirst("^[\u3000 ]*(?:[+-]  )?[\u3000 ]*", "").length() - 1;
        if (lasted > 0) {
            displayContent = displayContent.substring(0, lasted + 1);
        } else {
            displayContent = "";
        }
        // During a display-type switch (the flag is set), ordinary dimensions get no extra marker.
        // Process and currency get no extra indent either, since the kept prefix already holds it.
        if (!SPECIAL_DIM.contains(dimNum) && this.isRefreshHead()) {
            if (!(boolean) map.getOrDefault("isleaf", true)) {
                displayContent = "+  " + displayContent;
            } else {
                displayContent = PREFIX + displayContent;
            }
        } else if (this.isRefreshHead() && (dimNum.equals(DimEntityNumEnum.PROCESS.getNumber())
                || dimNum.equals(DimEntityNumEnum.CURRENCY.getNumber()))) {
            displayContent = PREFIX + displayContent;
        }
        // When the stored text already uses the requested type, it is returned as it is and the
        // prefix work above is discarded; otherwise the type is recorded and the text rebuilt.
        if (map.get("msv") != null && showType.equals(map.get("showType"))) {
            return (String) map.get("msv");
        }
        map.put("showType", showType);
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = displayContent + map.getOrDefault("number", "");
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            displayContent = displayContent + map.getOrDefault("memName", "");
        } else {
            displayContent = displayContent + map.getOrDefault("number", "") + SPLIT + map.getOrDefault("memName", "");
        }
        map.put("msv", displayContent);
        return displayContent;
    }

    /**
     * A Long schemeId parameter is used directly. Otherwise the opened org's cslscheme property
     * gives a scheme number, and its id is looked up among this model's schemes; with no match the
     * field stays empty.
     */
    private void setModelAndCsl() {
        long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (this.getView().getFormShowParameter().getCustomParam("schemeId") instanceof Long) {
            this.getModel().setValue("cslscheme", this.getView().getFormShowParameter().getCustomParam("schemeId"));
        } else {
            // 取组织所在的合并方案
            Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(modelId, orgId);
            String schemeNum = (String) entityNode.getProperty("cslscheme");
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
            qfBuilder.add("number", "=", schemeNum);
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qfBuilder.toArray());
            if (scheme != null) {
                this.getModel().setValue("cslscheme", scheme.getLong("id"));
            }
        }
        this.getModel().setValue(MODEL, modelId);
    }

    /**
     * 构建表头并加载数据
     */
    private void buildSpreadHead() {
        Sheet sheet = this.getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        List<String> rowDims = this.getRowAdnColDims(true);
        List<List<String>> rows = this.getRowsAndCols(true);
        List<String> colDims = this.getRowAdnColDims(false);
        List<List<String>> cols = this.getRowsAndCols(false);
        List<Map<String, Object>> rowColValues = new ArrayList<>(10);
        this.buildRowAndColHeader(rowDims, colDims, rows, cols, rowColValues);
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), this.getSpreadKey());
        SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey());
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(),
                Lists.newArrayList(rowColValues));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        // Column-header rows are 34 high and data rows 25, and the corner spanning the
        // column-header rows and row-header columns is merged.
        MultiDimQAStyleService.setRowsHeight(invoker, 0, colDims.size(), 34);
        MultiDimQAStyleService.setRowsHeight(invoker, colDims.size(), colDims.size() + rows.size(), 25);
        invoker.setSpan(0, 0, colDims.size(), rowDims.size());
        MultiDimQAStyleService.setColumnWidth(invoker, sheet, rowDims.size());
        MultiDimQAStyleService.setFrozen(invoker, sheet);
        MultiDimQAStyleService.setTableHeadStyle(invoker, sheet, true);
        // The first query uses only the members in the headers just built, and the values fill
        // rows from colDims.size() through the last initial row.
        SelectCommandInfo queryInfo = this.getAllSelectCommandInfo(sheet, this.getRowAdnColDims(true),
                this.getRowAdnColDims(false), new ArrayList<>(2));
        Map<String, Object> result = OlapServiceHelper.queryData(queryInfo, modelNum);
        List<Map<String, Object>> cellVals = this.updateCellValues(result, sheet, colDims.size(),
                colDims.size() + rows.size() - 1, true);
        MultiDimQAStyleService.setSpreadStyleForCellValue(this.getClientViewProxy(), this.getSpreadKey(), sheet, cellVals);
        if (this.isShowDataSourceTag()) {
            this.setCornerMark();
        }
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), this.getSpreadKey(), true, 0, 0,
                sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), this.getSpreadKey(),
                ResManager.loadKDString("底稿式追溯", "LinkDataTracePlugin_5", "fi-bcm-formplugin", new Object[0]));
        this.cacheSpreadModel();
    }

    /**
     * 从数据集的key中解析各行列维度上存在数据的成员
     *
     * @param rowDims
     * @param colDims
     * @param result
     * @return
     */
    private Map<String, Set<String>> getExistDataMap(List<String> rowDims, List<String> colDims, Map<String, Object> result) {
        Map<String, Set<String>> existDataMap = new HashMap<>(16);
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        result.forEach((k, v) -> {
            // Position i of a key is the i-th dimension of the row list followed by the column
            // list. A parent-prefixed entity such as P1_E2 also adds E2. IRpt and RAdj also add
            // EIRpt and ERAdj, undoing switchProcess so header numbers match.
            String[] splits = k.split("\\" + SPLIT);
            int len = rowColDimNumberList.size();
            for (int i = 0; i < len; i++) {
                String dimNum = rowColDimNumberList.get(i);
                Set<String> members = existDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(10));
                members.add(splits[i]);
                if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && splits[i].contains("_")) {
                    members.add(splits[i].split("_")[1]);
                } else if (SysDimensionEnum.Process.getNumber().equals(dimNum)) {
                    if ("IRpt".equals(splits[i])) {
                        members.add("EIRpt");
                    } else if ("RAdj".equals(splits[i])) {
                        members.add("ERAdj");
                    }
                }

            }
        });
        // 无数据时各维度给空集合
        if (existDataMap.size() == 0) {
            for (String dim : rowColDimNumberList) {
                existDataMap.put(dim, new HashSet<>(2));
            }
        }
        return existDataMap;
    }

    /**
     * 判断组织、过程、币种组合能否继续向下展开
     *
     * @param entity
     * @param process
     * @param currency
     * @return
     */
    private boolean isUnfold(String entity, String process, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);

        // A non-leaf process can always expand. EIRpt expands only for a non-leaf entity in its
        // own currency, and IRpt only in a foreign currency. These are the cases in which
        // getNextLevel returns a non-empty list; for example IRpt in the entity's own currency
        // yields nothing, so it gets no marker.
        return !processNode.isLeaf() ||
                (processNode.getNumber().equals("EIRpt") && !entityNode.isLeaf() && entityNode.getCurrency().equals(currency)) ||
                (processNode.getNumber().equals("IRpt") && !entityNode.getCurrency().equals(currency));
    }

    /**
     * One side holds every model dimension except entity, process, currency and the page and
     * hidden dimensions. The other side always holds entity, process and currency in that order,
     * and much of the code relies on those positions 0, 1 and 2. Which list counts as rows depends
     * on isOpposite.
     */
    private List<String> getRowAdnColDims(boolean isRow) {
        List<String> dims = new ArrayList<>(10);
        if (isRow && !this.isOpposite() || !isRow && this.isOpposite()) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            Collection<String> allDims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
            Map<String, JSONObject> pageAndHideDimMap = getPageAndHideDimMap();
            for (String dim : allDims) {
                if (!dim.equals(DimEntityNumEnum.PROCESS.getNumber()) && !dim.equals(DimEntityNumEnum.CURRENCY.getNumber())
                        && !dim.equals(DimEntityNumEnum.ENTITY.getNumber()) && !pageAndHideDimMap.containsKey(dim)) {
                    dims.add(dim);
                }
            }
        } else {

            // 组织、过程、币种作为一组维度放在同一侧
            dims.addAll(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));
        }
        return dims;
    }

    /**
     * On the non-entity side, each selected cell gives one list of member numbers; a cell lacking
     * any of those dimensions is skipped entirely, and duplicates are kept. On the entity side,
     * the lists come from getOrgProcessCurrency.
     */
    private List<List<String>> getRowsAndCols(boolean isRow) {
        List<String> rowDims = this.getRowAdnColDims(isRow);

        List<List<String>> res = new ArrayList<>(10);
        if (isRow && !this.isOpposite() || !isRow && this.isOpposite()) {
            List<Map<String, Object>> selectDimCell = getFormCustomParam("selectDimCell");
            nextCell:
            for (Map<String, Object> cell : selectDimCell) {
                List<String> row = new ArrayList<>(10);
                for (String dim : rowDims) {
                    if (cell.get(dim) == null) {
                        continue nextCell;
                    }
                    row.add(cell.get(dim).toString());
                }
                res.add(row);
            }
        } else {
            List<Tuple<String, String, String>> tuples = this.getOrgProcessCurrency();

            for (Tuple<String, String, String> tuple : tuples) {
                List<String> list = new ArrayList<>(3);
                list.add(tuple.p1);
                list.add(tuple.p2);
                list.add(tuple.p3);
                res.add(list);
            }
        }
        return res;
    }

    /**
     * Reads the keys of the first selected cell. If none of entity, process and currency is among
     * them, a single tuple is built from the page members cached by addF7Items. Otherwise each
     * cell gives a tuple, and any missing part is filled from the page cache.
     */
    private List<Tuple<String, String, String>> getOrgProcessCurrency() {
        List<Map<String, Object>> selectDimCell = getFormCustomParam("selectDimCell");

        getPageAndHideDimMap();
        List<Tuple<String, String, String>> tuples = new ArrayList<>(10);
        //行列中没有组织、过程、币种时，取页面维上的值
        Set<String> rowColDims = selectDimCell.get(0).keySet();
        if (!rowColDims.contains(DimEntityNumEnum.ENTITY.getNumber()) && !rowColDims.contains(DimEntityNumEnum.PROCESS.getNumber()) && !rowColDims.contains(DimEntityNumEnum.CURRENCY.getNumber())) {
            tuples.add(Tuple.create(this.getPageCache().get("pageEntity"),
                    this.getPageCache().get("pageProcess"), this.getPageCache().get("pageCurrency")));
        } else {
            //生成多维数据组合
            for (Map<String, Object> map : selectDimCell) {
                Object entity = map.getOrDefault(DimEntityNumEnum.ENTITY.getNumber(), this.getPageCache().get(
                        "pageEntity"));
                Object process = map.getOrDefault(DimEntityNumEnum.PROCESS.getNumber(), this.getPageCache().get(
                        "pageProcess"));
                Object currency = map.getOrDefault(DimEntityNumEnum.CURRENCY.getNumber(), this.getPageCache().get(
                        "pageCurrency"));
                tuples.add(Tuple.create(entity.toString(), process.toString(), currency.toString()));
            }
        }
        return tuples;
    }

    /**
     * 合并页面维与隐藏维的成员
     *
     * @return
     */
    private Map<String, JSONObject> getPageAndHideDimMap() {
        // Hidden members overwrite page members under the same dimension key.
        Map<String, JSONObject> pageMemberMap = getFormCustomParam("pageMemberMap");
        Map<String, JSONObject> res = new HashMap<>(pageMemberMap);
        res.putAll((Map<String, JSONObject>) getFormCustomParam("hideMemberMap"));
        return res;
    }

    /**
     * Each combination is [entity, process, currency]. A non-leaf process expands by its own
     * rules: ADJT and EJET, Rpt, or plain children. A leaf expands only for EIRpt and IRpt, and
     * any other leaf returns an empty list.
     */
    private List<List<IDNumberTreeNode>> getNextLevel(String entity, String process, String currency) {


        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());

        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);

        if (!processNode.isLeaf()) {
            switch (processNode.getNumber()) {
                case "ADJT":
                case "EJET":
                    return this.openOnEJETOrADJT(entityNode, currency, processNode);

                case "Rpt":
                    return this.openOnRpt(entityNode, processNode, currency);

                default:
                    return this.openByProcess(entityNode, processNode, currency);

            }
        } else {
            if ("EIRpt".equals(processNode.getNumber())) {
                return this.openOnEIRpt(entityNode, currency, processNode);
            } else if ("IRpt".equals(processNode.getNumber())) {
                return this.openOnIRpt(entityNode, currency, processNode);
            }
        }

        return res;
    }

    private List<List<IDNumberTreeNode>> openOnRptDS(IDNumberTreeNode entityNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, "EIRpt"), new IDNumberTreeNode[]{currencyNode}));
        return res;
    }

    /**
     * Pairs every child process, SKIP ones included, with the same entity and currency.
     */
    private List<List<IDNumberTreeNode>> openByProcess(IDNumberTreeNode entityNode, IDNumberTreeNode processNode, String currency) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        for (IDNumberTreeNode child : processNode.getChildren()) {
            res.add(Lists.asList(entityNode, child, new IDNumberTreeNode[]{currencyNode}));
        }
        return res;
    }

    /**
     * Same children as openByProcess, ordered by descending dSeq; for example sequences 1, 2, 3
     * become 3, 2, 1.
     */
    private List<List<IDNumberTreeNode>> openOnRpt(IDNumberTreeNode entityNode, IDNumberTreeNode processNode, String currency) {
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        List<List<IDNumberTreeNode>> list = this.openByProcess(entityNode, processNode, currency);
        //按过程序号倒序
        list.sort((o1, o2) -> o2.get(1).getdSeq() - o1.get(1).getdSeq()
        );
        return list;
    }

    private List<List<IDNumberTreeNode>> openOnEJETOrADJT(IDNumberTreeNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        //当前组织取DADJ/DEJE，下级组织取其余子过程
        String newProcess = "ADJT".equals(processNode.getNumber()) ? "DADJ" : "DEJE";
        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, newProcess), new IDNumberTreeNode[]{currencyNode}));
        for (IDNumberTreeNode child : processNode.getChildren()) {
            // Each child number goes through TRANSFER_PROCESS before the lookup. Children whose
            // final number starts with D are not repeated here, and every other child is crossed
            // with each child entity; for example, a child SADJ yields child-entity|ADJ rows.
            String temp = TRANSFER_PROCESS.getOrDefault(child.getNumber(), child.getNumber());
            child = MemberReader.findProcessMemberByNum(this.getModelNumber(), temp);
            if (!child.getNumber().startsWith("D")) {
                for (IDNumberTreeNode entityChild : entityNode.getChildren()) {
                    res.add(Lists.asList(entityChild, child, new IDNumberTreeNode[]{currencyNode}));
                }
            }
        }

        return res;
    }

    /**
     * EIRpt展开：当前组织的ADJT、EJET，以及参与合并的下级组织的Rpt
     *
     * @param entityNode
     * @param currency
     * @param processNode
     * @return
     */
    private List<List<IDNumberTreeNode>> openOnEIRpt(IDNumberTreeNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        //当前组织的调整过程

        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, "ADJT"), new IDNumberTreeNode[]{currencyNode}));
        res.add(Lists.asList(entityNode,
                MemberReader.findProcessMemberByNum(modelNum, "EJET"), new IDNumberTreeNode[]{currencyNode}));
        // Scenario, year and period come from the page F7s; the merge-control lookup runs only
        // when all three are selected, otherwise no child is excluded.
        long scenario = this.getPageDimId(SysDimensionEnum.Scenario.getNumber());
        long year = this.getPageDimId(SysDimensionEnum.Year.getNumber());
        long period = this.getPageDimId(SysDimensionEnum.Period.getNumber());
        // 未选择情景、年、期间时按空集处理
        Set<Long> notMergeSet = Collections.emptySet();
        if (scenario != 0 && year != 0 && period != 0) {

            notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(this.getModelId(), scenario, year,
                    period, entityNode.getLongNumber());
        }
        //参与合并的下级组织取Rpt
        for (IDNumberTreeNode child : entityNode.getChildren()) {
            if (!notMergeSet.contains(child.getId())) {
                res.add(Lists.asList(child, MemberReader.findProcessMemberByNum(modelNum, "Rpt"), new IDNumberTreeNode[]{currencyNode}));
            }
        }

        return res;
    }

    /**
     * IRpt展开：币种不是组织本位币时，取本位币下的ERAdj、EIRpt
     *
     * @param entityNode
     * @param currency
     * @param processNode
     * @return
     */
    private List<List<IDNumberTreeNode>> openOnIRpt(IDNumberTreeNode entityNode, String currency, IDNumberTreeNode processNode) {
        List<List<IDNumberTreeNode>> res = new ArrayList<>(10);
        String modelNum = MemberReader.findModelNumberById(this.getModelId());

        // The currency in the result is the entity's own currency, not the one passed in, which is
        // only compared against it.
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, entityNode.getCurrency());

        if (!entityNode.getCurrency().equals(currency)) {

            res.add(Lists.asList(entityNode, MemberReader.findProcessMemberByNum(modelNum, "ERAdj"), new IDNumberTreeNode[]{currencyNode}));

            res.add(Lists.asList(entityNode, MemberReader.findProcessMemberByNum(modelNum, "EIRpt"), new IDNumberTreeNode[]{currencyNode}));

        }

        return res;
    }

    /**
     * Fills both headers and the sheet model and queues every written value in rowColValues for a
     * single client update. When no-data members are excluded, an initial query covering one level
     * below the selection decides the entity markers. Entity header objects are gathered from
     * whichever side holds the entity, one per header object, through the check on position 0.
     */
    private void buildRowAndColHeader(List<String> rowDims,
                                      List<String> colDims, List<List<String>> rows, List<List<String>> cols,
                                      List<Map<String, Object>> rowColValues) {
        Sheet sheet = getEffectiveSheet();
        String modelNum = MemberReader.findModelNumberById(getModelId());

        int colStartIndex = rowDims.size();
        Header colHeader = sheet.getColHeader();
        colHeader.setDimNums(colDims);
        int rowStartIndex = colDims.size();
        Header rowHeader = sheet.getRowHeader();
        rowHeader.setDimNums(rowDims);
        boolean opposite = this.isOpposite();

        boolean shouldFilter = (boolean) this.getModel().getValue("iscontainson");
        getPageCache().put("iscontainson",String.valueOf(shouldFilter));

        Map<String, Object> result = new HashMap<>(16);
        if (!shouldFilter) {
            SelectCommandInfo queryInfo = this.getInitSelectCommandInfo(sheet, rowDims, colDims, rows, cols);
            result = OlapServiceHelper.queryData(queryInfo, modelNum);
        }

        List<HeadObject> entityHeadObject = new ArrayList<>(10);
        Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
        for (List<String> row : rows) {
            HeadObject headObject = rowHeader.get(rowStartIndex, true);
            for (int i = 0; i < row.size(); i++) {
                Cell cell = sheet.getCell(rowStartIndex, i);
                String dim = rowDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, row.get(i));
                String value = node.getNumber() + "|" + node.getName();
                // Other non-leaf members get "+  ", while process and currency get PREFIX; the
                // entity marker is set in the loop at the end.
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(
                        DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = PREFIX + value;
                }
                // When the entity number equals the opened org's number, the node found by org id
                // is kept instead of the one found by number, so the header carries that member's
                // properties.
                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(this.getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }

                }
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                userObjects.forEach(cell::setUserObject);
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                rowColValues.add(packedUpdateCellMap(rowStartIndex, i, value));
                if (i == 0 && opposite) {
                    entityHeadObject.add(headObject);

                }

            }
            rowStartIndex++;
        }

        for (List<String> col : cols) {
            HeadObject headObject = colHeader.get(colStartIndex, true);
            for (int i = 0; i < col.size(); i++) {
                Cell cell = sheet.getCell(i, colStartIndex);

                String dim = colDims.get(i);
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, col.get(i));
                String value = node.getNumber() + "|" + node.getName();
                if (!SPECIAL_DIM.contains(dim) && !node.isLeaf()) {
                    value = "+  " + value;
                } else if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(
                        DimEntityNumEnum.CURRENCY.getNumber())) {
                    value = PREFIX + value;
                }
                if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
                    IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(this.getModelId(), orgId);
                    if (treeNode.getNumber().equals(node.getNumber())) {
                        node = treeNode;
                    }

                }
                Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
                userObjects.forEach(cell::setUserObject);
                userObjects.put("msv", value);
                headObject.addMember(node.getDimNumber(), userObjects);
                cell.setValue(value);
                rowColValues.add(packedUpdateCellMap(i, colStartIndex, value));

                if (i == 0 && !opposite) {
                    entityHeadObject.add(headObject);

                }

            }
            colStartIndex++;
        }


        // The entity sits at row colDims.size() across the columns when not transposed, or at
        // column 0 down the rows when transposed. Its marker is "+  " only when the data check
        // passes, or filtering is off, and isUnfold allows it.
        List<List<String>> list = opposite ? rows : cols;
        List<String> dims = opposite ? rowDims : colDims;
        for (int i = 0; i < list.size(); i++) {
            List<String> dim = list.get(i);
            String entity = dim.get(0);
            String process = dim.get(1);
            String currency = dim.get(2);
            boolean canUnfold = this.isUnfold(entity, process, currency);

            int row = opposite ? colDims.size() : 0;
            int col = opposite ? 0 : rowDims.size();

            Cell cell;
            if (opposite) {
                cell = sheet.getCell(row + i, col);
            } else {
                cell = sheet.getCell(row, col + i);
            }
            String newValue = cell.getValue() == null ? "" : cell.getValue().toString();

            if (shouldFilter || checkExistEntityData(result, entity, process, currency, opposite)) {
                if (canUnfold) {
                    newValue = "+  " + cell.getValue();


                } else {

                    newValue = PREFIX + newValue;
                }
            } else {

                newValue = PREFIX + newValue;
            }
            HeadObject tempHeader = entityHeadObject.get(i);
            tempHeader.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber()).put("msv", newValue);
            cell.setValue(newValue);
            rowColValues.add(packedUpdateCellMap(opposite ? row + i : row, opposite ? col : col + i, newValue));
        }
    }

    /**
     * Builds the key segment of each next-level combination, with the relation-process entity as
     * parent_son and the process switched. It then looks for a data key that starts with the
     * segment when the entity is on rows, or ends with "|" + segment when it is on columns, since
     * keys list row members first. An empty next level gives false.
     */
    private boolean checkExistEntityData(Map<String, Object> result, String entity, String process, String currency, boolean isRow) {
        List<List<IDNumberTreeNode>> nextLevel = this.getNextLevel(entity, process,
                currency);
        if (nextLevel.isEmpty()) {
            return false;
        }
        boolean exist = false;
        for (List<IDNumberTreeNode> idNumberTreeNodes : nextLevel) {

            for (Map.Entry<String, Object> entry : result.entrySet()) {
                IDNumberTreeNode entityNode = idNumberTreeNodes.get(0);
                IDNumberTreeNode processNode = idNumberTreeNodes.get(1);
                IDNumberTreeNode currencyNode = idNumberTreeNodes.get(2);
                StringJoiner joiner = new StringJoiner(SPLIT);
                if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                    joiner.add(entityNode.getParent_SonNumber());
                } else {
                    joiner.add(entityNode.getNumber());
                }
                joiner.add(this.switchProcess(processNode.getNumber()));
                joiner.add(currencyNode.getNumber());

                if (isRow) {
                    if (entry.getKey().startsWith(joiner.toString())) {
                        exist = true;
                        break;
                    }
                } else {
                    if (entry.getKey().endsWith(SPLIT + joiner)) {
                        exist = true;
                        break;
                    }
                }

            }

        }


        return exist;

    }

    /**
     * Unlike getAllSelectCommandInfo, the filters come from the initial selections and one level
     * below them rather than from header objects.
     */
    private SelectCommandInfo getInitSelectCommandInfo(Sheet sheet, List<String> rowDims, List<String> colDims, List<List<String>> rows, List<List<String>> cols) {
        List<String> rowColDimNumberList = new ArrayList<>(rowDims);
        rowColDimNumberList.addAll(colDims);
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        queryInfo.addDims(rowColDimNumberList.toArray(new String[0]));

        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        addPageFilter(queryInfo);
        Map<String, Set<String>> listMap = new HashMap<>(16);

        this.getFilterList(rowDims, rows, listMap);
        this.getFilterList(colDims, cols, listMap);

        listMap.forEach((key, val) -> queryInfo.addFilter(key, val.toArray(new String[0])));
        return queryInfo;
    }

    /**
     * On the entity side, each tuple adds its entity and parent_son number, its switched process
     * and its currency, plus the same for every next-level combination. On the other side, each
     * member adds itself and its children not marked SKIP.
     */
    private void getFilterList(List<String> dims, List<List<String>> data, Map<String, Set<String>> listMap) {
        if (dims.contains(DimEntityNumEnum.ENTITY.getNumber())) {
            for (List<String> list : data) {
                String entity = list.get(0);
                String process = list.get(1);
                String currency = list.get(2);
                listMap.putIfAbsent(DimEntityNumEnum.ENTITY.getNumber(), new HashSet<>(10));

                listMap.putIfAbsent(DimEntityNumEnum.PROCESS.getNumber(), new HashSet<>(10));

                listMap.putIfAbsent(DimEntityNumEnum.CURRENCY.getNumber(), new HashSet<>(10));


                Set<String> entitySet = listMap.get(DimEntityNumEnum.ENTITY.getNumber());
                IDNumberTreeNode par = MemberReader.findEntityMemberByNum(this.getModelNumber(), entity);

                entitySet.add(par.getNumber());
                entitySet.add(par.getParent_SonNumber());
                Set<String> processSet = listMap.get(DimEntityNumEnum.PROCESS.getNumber());
                processSet.add(this.switchProcess(process));
                Set<String> currencySet = listMap.get(DimEntityNumEnum.CURRENCY.getNumber());
                currencySet.add(currency);
                List<List<IDNumberTreeNode>> nextLevel = this.getNextLevel(entity, process,
                        currency);
                for (List<IDNumberTreeNode> treeNodes : nextLevel) {
                    IDNumberTreeNode entityNode = treeNodes.get(0);
                    IDNumberTreeNode processNode = treeNodes.get(1);
                    IDNumberTreeNode currencyNode = treeNodes.get(2);
                    entitySet.add(entityNode.getNumber());
                    entitySet.add(entityNode.getParent_SonNumber());
                    processSet.add(this.switchProcess(processNode.getNumber()));
                    currencySet.add(currencyNode.getNumber());
                }

            }
        } else {
            for (List<String> da : data) {
                for (int i = 0; i < dims.size(); i++) {
                    String rowDim = dims.get(i);
                    String number = da.get(i);
                    listMap.putIfAbsent(rowDim, new HashSet<>(16));
                    listMap.get(rowDim).add(number);
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), rowDim, number);
                    if (!node.isLeaf()) {
                        node.getChildren().forEach(child -> {
                            if (!AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
                                listMap.get(rowDim).add(child.getNumber());

                            }

                        });

                    }

                }
            }


        }

    }

    /**
     * Collects every member in both headers. The process is stored in its switchProcess form, and
     * an entity with a non-empty parentNum also adds parentNum_number.
     */
    private void addRowAndColFilter(Sheet sheet, Map<String, Set<String>> listMap) {
        List<HeadObject> headObjects = new ArrayList<>(sheet.getColHeader().getObjects());
        headObjects.addAll(sheet.getRowHeader().getObjects());
        headObjects.forEach(headObject -> {
            if (headObject != null) {

                headObject.getAllMemberMap().forEach((key, val) -> {
                    listMap.putIfAbsent(key, new HashSet<>(10));
                    String number = val.getOrDefault("number", "").toString();
                    if (key.equals(SysDimensionEnum.Process.getNumber())) {
                        number = this.switchProcess(number);
                    }
                    listMap.get(key).add(number);

                    if (key.equals(DimEntityNumEnum.ENTITY.getNumber()) && StringUtils.isNotEmpty(val.get("parentNum").toString())) {
                        listMap.get(key).add(val.get("parentNum").toString() + "_" + val.get("number").toString());
                    }

                });
            }
        });
    }

    /**
     * 按页面维与隐藏维当前选择的成员添加过滤
     *
     * @param queryInfo
     */
    private void addPageFilter(SelectCommandInfo queryInfo) {
        // Adds one single-member filter per page or hidden dimension whose F7 has a value, with
        // the process in its switchProcess form.
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), entry.getKey());
            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                Object value = this.getModel().getValue(f7Key);

                if (value instanceof DynamicObject) {
                    String memNum = ((DynamicObject) value).getString("number");
                    if (entry.getKey().equals(SysDimensionEnum.Process.getNumber())) {
                        memNum = this.switchProcess(memNum);
                    }
                    queryInfo.addFilter(entry.getKey(), new String[]{memNum});
                }
            }
        }
    }

    /**
     * Any other value, null included, is returned unchanged.
     */
    private String switchProcess(String process) {
        //EIRpt、ERAdj 按 IRpt、RAdj 取数
        String res = process;
        if ("EIRpt".equals(process)) {
            res = "IRpt";
        } else if ("ERAdj".equals(process)) {
            res = "RAdj";
        }
        return res;
    }

    /**
     * Shows the extra panel with the hide button, or hides them again, and keeps only the opposite
     * button visible.
     */
    @Override
    public void click(EventObject evt) {
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
            case SHOW_MORE:
                this.getView().setVisible(true, "morefieldsetpanel", SHOW_LESS);
                this.getView().setVisible(false, SHOW_MORE);
                break;
            case SHOW_LESS:
                this.getView().setVisible(false, "morefieldsetpanel", SHOW_LESS);
                this.getView().setVisible(true, SHOW_MORE);
                break;
            default:
                break;
        }
    }


    /**
     * 按行列表头组合出的key从查询结果取值，返回单元格更新数据；
     * isFMoney为true时同时写入sheet。
     *
     * @param result
     * @param sheet
     * @param beginRow
     * @param endRow
     * @param isFMoney
     * @return
     */
    public List<Map<String, Object>> updateCellValues(Map<String, Object> result, Sheet sheet, int beginRow, int endRow, boolean isFMoney) {

        // The data key is built like the query keys: row dimensions, then column dimensions, in
        // header order. A relation process prefixes the entity with its parentNum, and the process
        // is switched. Only non-null values are returned, and when isFMoney is true the value is
        // also written to the sheet, with a missing value clearing the cell slot.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums();
        int rowDimSize = rowDimNums.size();
        List<String> colDimNums = colHeader.getDimNums();
        int maxColCount = sheet.getMaxColHeaderSize();
        for (int j = beginRow; j <= endRow; j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);

            for (int i = rowDimSize; i < maxColCount; i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                Object value = null;
                if (rowHeadObj != null && colHeadObj != null) {
                    Map<String, String> dimMemMap = new LinkedHashMap<>(10);
                    String parent = "";
                    for (String rowDim : rowDimNums) {
                        Map<String, Object> res = rowHeadObj.getAllMemberMap().get(rowDim);

                        dimMemMap.put(rowDim, (String) res.get("number"));
                        if (DimEntityNumEnum.ENTITY.getNumber().equals(rowDim)) {

                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }

                    }
                    for (String colDim : colDimNums) {
                        Map<String, Object> res = colHeadObj.getAllMemberMap().get(colDim);

                        dimMemMap.put(colDim, (String) res.get("number"));
                        if (DimEntityNumEnum.ENTITY.getNumber().equals(colDim)) {

                            parent = res.get("parentNum") == null ? "" : (String) res.get("parentNum");
                        }

                    }
                    if (OrgRelaProcessMembPool.isRelaProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber()))) {
                        String entity = dimMemMap.get(DimEntityNumEnum.ENTITY.getNumber());
                        if (StringUtils.isNotEmpty(parent)) {
                            entity = parent + "_" + entity;
                            dimMemMap.put(DimEntityNumEnum.ENTITY.getNumber(), entity);
                        }

                    }
                    dimMemMap.put(DimEntityNumEnum.PROCESS.getNumber(), this.switchProcess(dimMemMap.get(DimEntityNumEnum.PROCESS.getNumber())));
                    String key = String.join(SPLIT, dimMemMap.values());

                    value = result.get(key);

                }
                if (value != null) {
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                }
                if (isFMoney) {
                    // The cell is created only when there is a value to store.
                    Cell cell = sheet.getCell(j, i, value != null);
                    if (cell != null) {
                        cell.setValue(value);
                        if (value == null) {
                            List<Cell> row = sheet.getRow(j);
                            row.set(row.indexOf(cell), null);
                        } else {
                            cell.setChangeVal(false);
                        }
                    }
                }

            }
        }
        return cellValues;
    }

    /**
     * Page dimensions with a default display position go to the main panel in sequence order; all
     * others go to the hidden extra panel. The accepted F7 keys are recorded in the page cache for
     * bindCtrlMapping, and each F7 is then set to the member passed in under p1.
     */
    private void buildPageMeta() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("fieldsetpanelap");
        flexPanelAp.setGrow(0);
        flexPanelAp.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin",new Object[0])));
        flexPanelAp.setOverflow("visible");

        FlexPanelAp morFlexPanelAp = new FlexPanelAp();
        morFlexPanelAp.setKey("morefieldsetpanel");
        morFlexPanelAp.setGrow(0);
        morFlexPanelAp.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin",new Object[0])));
        morFlexPanelAp.setOverflow("visible");
        TreeMap<Integer, EntryFieldAp> defaultDisplay = this.addF7Items(morFlexPanelAp);
        this.initDefaultDisplay(defaultDisplay, flexPanelAp);

        this.getView().updateControlMetadata("fieldsetpanelap", flexPanelAp.createControl());
        this.getView().updateControlMetadata("morefieldsetpanel", morFlexPanelAp.createControl());
        this.getView().setVisible(false, "morefieldsetpanel");

        List<ControlAp<?>> items = new ArrayList<>(flexPanelAp.getItems());
        items.addAll(morFlexPanelAp.getItems());

        StringJoiner joiner = new StringJoiner(";");
        items.forEach(item -> {
            if (checkControlKeyPrefix(getView(), item.getKey())) {
                joiner.add(item.getKey());
            }
        });

        this.getPageCache().put("f7MapFields", joiner.toString());
        this.bindCtrlMapping();
        Map<String, JSONObject> pageMemberMap = getPageAndHideDimMap();

        for (Map.Entry<String, JSONObject> entry : pageMemberMap.entrySet()) {
            String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(this.getModelId()), entry.getKey());

            String f7Key = sugarF7Key(entityNumber, entry.getKey());
            if (this.getModel().getDataEntityType().getProperties().containsKey(f7Key)) {
                this.getModel().setValue(f7Key, entry.getValue().get("p1"));
            }
        }
    }

    /**
     * 视点页面下的维度F7控件数据绑定。
     */
    private void bindCtrlMapping() {
        // Empty until buildPageMeta has stored the keys, so initialize does nothing on the first
        // request.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        setPageDimensionView(fields, mainEntityType, props, displaySequence);

    }

    /**
     * Keys already present as properties are skipped; keys found in displaySequenceMap go to the
     * main panel and the rest to the extra panel.
     */
    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType,
                                      DataEntityPropertyCollection props,
                                      Map<String, Integer> displaySequenceMap) {
        for (String field : fields) {
            if (!props.containsKey(field)) {
                if (displaySequenceMap.containsKey(field)) {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"),
                            mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
                } else {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"),
                            mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
                }
            }
        }
    }

    /**
     * Page F7 keys not ending in _id get an editor: intercompany a plain BasedataEdit filtered by
     * model, every other dimension a single-member F7. The show-more and show-less keys get blue
     * link buttons.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String ctrlKey = e.getKey();

        if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
            if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
                BasedataEdit bsEdit = this.getBosF7(ctrlKey);
                e.setControl(bsEdit);
                return;
            }
            String dimNumber = this.getDimNumberByCtrlKey(ctrlKey);
            BasedataEdit bsEdit = this.updateBasedataEdit(ctrlKey, dimNumber);
            e.setControl(bsEdit);
        } else if (SHOW_MORE.equals(ctrlKey) || SHOW_LESS.equals(ctrlKey)) {
            ButtonAp btnMore = new ButtonAp();
            btnMore.setKey(ctrlKey);
            btnMore.setForeColor("#0000ff");
            btnMore.setButtonStyle(1);
            e.setControl(btnMore.buildRuntimeControl());
        }
    }

    /**
     * Loads the dimension record of the F7's model and dimension number, using the
     * case-insensitive number helper, and hands its id, dseq and member form to the editor; if
     * nothing is found the editor is left as it is.
     */
    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70",
                "fi-bcm-formplugin", new Object[0]));
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=",
                QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform",
                new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }
    }

    /**
     * The entity uses the CUSTOM single-F7 type and other dimensions the ROOT type, all filtered
     * to this model; after a selection, destory is called.
     */
    private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
        SingleF7TypeEnum type =
                DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimNumber, f7Key,
                e1 -> commonSelect(e1, f7Key), false, type);

        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());

        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        f7.setEntity(f7Key);
        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
                LinkDataTracePlugin.this.destory();
            }
        });

        return f7;
    }

    /**
     * Falls back to the text after the last underscore; for example, abc_xyz gives xyz.
     */
    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);

        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
    }

    /**
     * Plain base-data editor bound to the same key for field and control, filtered to this model.
     */
    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(this.getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    /**
     * 自定义维度的F7使用自定义维成员树实体
     *
     * @param f7Key
     * @return
     */
    private String unpackEntityNumber(String f7Key) {
        // Keys that isUserDefineDimension accepts share the bcm_userdefinedmembertree entity; all
        // other keys are their own entity number.
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    /**
     * The TreeMap yields the fields in ascending sequence; the two link buttons follow them, and
     * the hide button starts hidden.
     */
    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
        defaultDisplay.forEach((key, value) -> fieldsetpanelap.getItems().add(value));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey(SHOW_MORE);
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin",new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);

        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey(SHOW_LESS);
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin",new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        this.getView().setVisible(false, SHOW_LESS);
    }

    /**
     * Cast from the model form parameter, so that parameter must be present whenever the id is
     * read.
     */
    @Override
    public long getModelId() {
        return (long) this.getFormCustomParam(MODEL);
    }

    /**
     * Number of the model given by the model form parameter.
     */
    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(this.getFormCustomParam(MODEL));
    }

    /**
     * Any x of zero or below other than -9999 is refused. A depth at or beyond the dimension's
     * deepest level becomes -9999; otherwise x becomes an absolute level, so a member at level 2
     * unfolded by 1 targets level 3. An expanded member is collapsed first and then expanded again
     * to the new depth.
     */
    private void unfold(int x) {
        if (x <= 0 && x != -9999) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的整数。", "AnalyticsCheckService_9", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        if (selector.getEndRow() - r != 0 || selector.getEndCol() - c != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("展开下级仅支持单一单元格。", "LinkDataTracePlugin_8", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
        if (tuple == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "MultiDimQueryAnalysisPlugin_38", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        Map<String, Object> memberMap = tuple.p1.getSingleDimMember(tuple.p2);
        Object showValue = memberMap.get("msv");
        if (memberMap.isEmpty() || showValue == null) {
            this.getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "AnalyticsCheckService_10", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // The entity is allowed even when it is a tree leaf, because its expansion follows the
        // process rules rather than the tree.
        if (!SysDimensionEnum.Entity.getNumber().equals(tuple.p2) && tuple.p1.isLeaf(tuple.p2)) {
            this.getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "AnalyticsCheckService_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", this.getModelId());

        String dimNum = tuple.p2;

        // Reads the highest level value stored for the dimension in this model, sorting by level
        // descending and taking one row.
        DynamicObjectCollection array = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,level", qfBuilder.toArray(), "level desc", 1);
        if (x >= Integer.parseInt(array.get(0).getString("level"))) {

            x = -9999;
        }
        Object level = MDQADataQueryHelper.getValue(memberMap, "level", 0);

        if (level != null && x != -9999) {
            x = x + Integer.parseInt(level.toString());
        }

        int colDimSize = sheet.getColHeader().getDimNums().size();
        String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
        boolean flag = false;
        // Row headers test the raw text, while column headers first strip leading blanks and
        // full-width spaces.
        if (tuple.p3) {
            if (showValue.toString().startsWith("+  ")) {
                flag = true;
            } else if (showValue.toString().startsWith("-  ")) {

                int openCount = MultiDimQAStyleService.packUpRowOrCol(
                        new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                        memberMap, r, c, sheet, true);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getRowHeader(), memberMap, openCount, false, r);
                flag = true;
            }

        } else {
            if (values.startsWith("+  ")) {
                flag = true;
            } else if (values.startsWith("-  ")) {

                // 已展开的先折叠再重新展开
                int openCount = MultiDimQAStyleService.packUpRowOrCol(
                        new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey()),
                        memberMap, r, c, sheet, false);
                MDQADataQueryHelper.updateParenOpenRowCount(sheet.getColHeader(), memberMap, openCount, false, c);
                flag = true;
            }

        }
        if (flag) {
            this.expandRowOrColDimMemsToXLevel(sheet, memberMap, r, c, tuple.p3, x);
            this.refreshSpreadData(colDimSize - 1, sheet.getMaxRowCount()); // one before the first data row, as the other callers pass it
        }
        if (ThreadCache.get(EXIST_NO_DATA_MERGE_NODE) != null) {
            this.getView().showTipNotification(ResManager.loadKDString("下级无数据无法继续展开。", "LinkDataTracePlugin_6", "fi-bcm-formplugin",new Object[0]));
        }
    }

    /**
     * Expands the clicked member and returns when its level is x - 1, which means one level was
     * enough. It then walks the inserted range, expanding each child still marked "+  " below
     * level x, or every one for -9999. end grows by each nested insertion, so those new slots are
     * walked too. For a fixed depth, the clicked member's openCount becomes the total inserted.
     */
    public void expandRowOrColDimMemsToXLevel(Sheet sheet, Map<String, Object> map, int r, int c, boolean isRow, int x) {

        int curLevel = MDQADataQueryHelper.getValue(map, "level", 0);

        int insertCount = expandRowOrColDimMems(sheet, r, c, true, x, map, isRow);

        if (curLevel == x - 1) {
            return;
        }
        int insertCountSum = insertCount;

        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        if (insertCount > 0) {
            int start = (isRow ? r : c) + 1;

            int end = isRow ? (r + insertCount) : (c + insertCount);
            String dimNum = dimNums.get(isRow ? c : r);
            for (int i = start; i < end + 1; i++) {

                HeadObject headObject = header.get(i, false);
                if (headObject != null) {

                    Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
                    String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
                    value = value.replaceAll("^[\u3000 ]+", "");
                    int level = MDQADataQueryHelper.getValue(sMap, "level", 0);

                    // For example, a member at level 1 unfolded to level 3 expands its level-2
                    // children, because 2 < 3, but leaves the level-3 grandchildren closed.
                    if (value.startsWith("+  ") && (x == -9999 || level < x)) {
                        int rIndex = isRow ? i : r;
                        int cIndex = isRow ? c : i;
                        int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, x, sMap, isRow);
                        if (addSzie > 0) {
                            end += addSzie;

                            insertCountSum += addSzie;

                            MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                        }

                    }
                }

            }
        }
        if (!(x == -9999 || x == -8888)) {
            int end = isRow ? r : c;
            MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
            map.put("openCount", insertCountSum);

        }

    }

    /**
     * 构建视点维度F7字段，并缓存页面维上的组织、过程、币种等成员
     *
     * @return
     */
    private TreeMap<Integer, EntryFieldAp> addF7Items(FlexPanelAp morFlexPanelAp) {
        // Page dimensions with a default position become editable F7s in the main panel, while
        // entity, process, currency and audit trial are stored in the page cache from p2 and get
        // no F7 in that branch. Hidden dimensions get locked F7s, and an audit trial among them
        // gets an editable main-panel field.
        String cube = MemberReader.findModelNumberById(getModelId());
        TreeMap<Integer, EntryFieldAp> defaultDisplayField =
                new TreeMap<>(Comparator.comparing(Integer::intValue));
        Map<String, JSONObject> pageMemberMap = getFormCustomParam("pageMemberMap");
        pageMemberMap.forEach((dim, val) -> {
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim))) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),
                        this.getFieldAp(dim, false));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {
                this.getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {
                this.getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {
                this.getPageCache().put("pageCurrency", val.get("p2").toString());
            } else if (DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                this.getPageCache().put("pageAuditTrial", val.get("p2").toString());
            } else {
                morFlexPanelAp.getItems().add(this.getFieldAp(dim, false));
            }
        });
        Map<String, JSONObject> hideMemberMap = getFormCustomParam("hideMemberMap");
        if (hideMemberMap.containsKey(DimEntityNumEnum.AUDITTRIAL.getNumber())) {
            defaultDisplayField.put(displaySequence.get(DimEntityNumEnum.AUDITTRIAL.getEntityNum()),
                    this.getFieldAp(DimEntityNumEnum.AUDITTRIAL.getNumber(), false));
            this.getPageCache().put("pageAuditTrial", hideMemberMap.get(DimEntityNumEnum.AUDITTRIAL.getNumber()).get("p2").toString());
        }
        hideMemberMap.forEach((dim, val) -> {
            if (displaySequence.containsKey(MemberReader.getEntityNumberByDim(cube, dim)) &&
                    !DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dim)) {
                defaultDisplayField.put(displaySequence.get(MemberReader.getEntityNumberByDim(cube, dim)),
                        this.getFieldAp(dim, true));
            } else if (DimEntityNumEnum.ENTITY.getNumber().equals(dim)) {

                this.getPageCache().put("pageEntity", val.get("p2").toString());
            } else if (DimEntityNumEnum.PROCESS.getNumber().equals(dim)) {

                this.getPageCache().put("pageProcess", val.get("p2").toString());
            } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dim)) {

                this.getPageCache().put("pageCurrency", val.get("p2").toString());
            } else {
                morFlexPanelAp.getItems().add(this.getFieldAp(dim, true));
            }

        });
        return defaultDisplayField;
    }

    /**
     * The label width is 12px per character of the dimension name, e.g. 48px for a four-character
     * name. The width becomes 200px, and both values override those set by initEntryFieldStyle,
     * because they are set after it.
     */
    private EntryFieldAp getFieldAp(String dimNum, boolean locked) {
        String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), dimNum);
        Long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), dimNum);
        String dimName = MemberReader.getDimensionNameById(dimId);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dimName));
        f7Field.setLabelDirection("h");
        f7Field.setKey(sugarF7Key(entityNumber, dimNum));
        initEntryFieldStyle(f7Field);
        if (locked) {
            f7Field.setLock("new,edit,view");
        }
        f7Field.setWidth(new LocaleString("200px"));
        int labelSize = dimName.length();
        f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
        basedata.setKey(entityNumber);
        basedata.setBaseEntityId(entityNumber);
        f7Field.setField(basedata);
        return f7Field;
    }

    /**
     * Left-aligned field and label with a 54px label and 250px width, plus the margin from
     * getDefaultStyle.
     */
    private void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("center");
        f7Field.setLabelWidth(new LocaleString("54px"));
        f7Field.setWidth(new LocaleString("250px"));
        f7Field.setStyle(this.getDefaultStyle());
    }

    /**
     * 字段的默认样式
     *
     * @return
     */
    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * 获取表头显示的内容方式。
     *
     * @return
     */
    private String getShowType() {
        // Reads the same key that the display buttons write through the plugin's page cache.
        String type = this.getView().getPageCache().get(SHOWTYPE);
        return StringUtils.isEmpty(type) ? "btn_numname" : type;
    }

    /**
     * 切换行列转置标记。
     */
    private void setRowAndDim() {
        // A missing entry means not transposed; each call flips between storing "true" and
        // removing the entry.
        String cache = this.getPageCache().get(BTN_TRSPOSTION);
        if (StringUtils.isEmpty(cache)) {
            this.getPageCache().put(BTN_TRSPOSTION, "true");
        } else {
            this.getPageCache().remove(BTN_TRSPOSTION);
        }
    }

    /**
     * 是否需要行列转置
     *
     * @return
     */
    private boolean isOpposite() {
        // True whenever the transpose entry is present and not empty.
        return StringUtils.isNotEmpty(this.getPageCache().get(BTN_TRSPOSTION));
    }

}
