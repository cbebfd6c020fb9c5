/*
 * Drives an investment-elimination worksheet: a spreadsheet laid out from a paper template, where
 * each investment relation takes one floating row or column. The relation head cells are the
 * relation type, the unit org, the shareholder and the investee, and account (extension member)
 * head cells run along the other axis. Loading rewrites the client spread JSON, runs open rules,
 * inserts the floating slots the template lacks and sets styles. Edits pass through
 * beforeUpdateValues, which records pending deletions and extension changes in the page cache
 * under the current tab's cache key plus a suffix. Saving runs the period, duplicate,
 * missing-member and shared-model checks, whose confirm callbacks resume the save, then writes
 * extension data and the report record together and clears those cache entries. Sheet user objects
 * (startRow, startCol, inv_relation_count, head settings) are the layout state that almost every
 * method reads, and cacheSpreadModel is called after server-side sheet changes.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.InvSheetDeleteInfo;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;
import kd.fi.bcm.formplugin.invest.multi.SheetTabInfo;
import kd.fi.bcm.formplugin.invest.multi.SheetTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Plugin for one worksheet tab inside the multi-sheet host. It keeps almost no instance state:
 * layout facts are read from user objects on the effective sheet, and pending edits are held in
 * the page cache. Most methods therefore rebuild the spread type, start row and start column on
 * each call instead of keeping them in fields.
 */
public class InvLimSheetPlugin extends AbstractMultiSheetPlugin {
    public static final String SPREADTYPE = "spreadtype";
    public static final String BCM_INVSHEETRELATIONADD = "bcm_invsheetrelationadd";
    public static final String UNITORG = "unitorg";
    public static final String BCM_INVSHEETRELATIONADD_CLOSECALLBACK = "bcm_invsheetrelationadd_closecallback";
    public static final String START_COL = "startCol";
    public static final String START_ROW = "startRow";
    public static final String NAME = "name";
    public static final String CELL_F7 = "cellF7";
    /**
     * Both the key and its value use a full-width underscore character. showConfirm and
     * confirmCallBack both refer to this constant, so they always match each other.
     */
    private static final String DELETE_CONFIRM＿CALLBACK = "delete_confirm＿callback";
    public static final String CLEAR_EXT_DATA = "clearExtData";
    /**
     * These three suffixes, together with UPDATEEXTMAP, are appended to the current tab's cache
     * key. Each one holds a JSON list of pending deletions that is gathered while editing, read by
     * checkDeleteData and saveExtData, and removed by clearDeleteListCache after a successful
     * save.
     */
    public static final String DELETECELLS = "_deletecells";
    public static final String DELETEEXTS = "_deleteexts";
    public static final String DELETERELAS = "_deleterelas";
    public static final String DELETE_SPREAD_DATA_CALLBACK = "delete_spread_data_callback";
    /**
     * Holds a comma-joined list of extension member numbers that the extension model no longer
     * contains. checkNullExtSetCell shows these numbers to the user before saving.
     */
    private static final String NOT_EXIST_EXT_SETVALUE_NUMBER = "not_exist_ext_setvalue_number";
    /**
     * Holds a comma-joined list of head indexes (a row for floating columns, a column for floating
     * rows) that go with the numbers above. dealNullExtSetData parses each index with
     * Integer.parseInt.
     */
    public static final String NOT_EXIST_EXT_SETVALUE = "not_exist_ext_setvalue";
    /**
     * Holds a JSON map from extension id to a pair of (head row or column index, member number).
     * It is filled by collectDeleteData and read by afterSpreadEventHandle.
     */
    public static final String UPDATEEXTMAP = "_updateextmap";
    /**
     * Holds the serialized map from extension member number to DataTypeEnum that checkCellDataType
     * uses. It is built lazily and dropped with the delete lists after a save.
     */
    public static final String DATATYPE_MAP_CACHE = "datatypeMapCache";
    /**
     * Sheet user object key for the indexes of columns whose stored size is zero.
     * refresh2SpreadClient leaves these columns out of width changes so they keep their zero
     * width.
     */
    public static final String ZERO_COLUMNS = "zeroColumns";
    private static final String SHOWTYPE = "showtype";
    /**
     * Sheet user object key for the locked head ranges found while rewriting the client JSON.
     * refresh2SpreadClient sends them to the client once and then removes the key.
     */
    public static final String LOCK_CELLS = "lockCells";
    /**
     * Guards modifySytle, which returns at once when this is true. modifySytle sets it in a
     * finally block, and the fetch button and calculate also set it, so floating slots are
     * inserted at most once for each plugin instance.
     */
    private Boolean isCalculate = false;
    private static final String YEAR_ID = "yearId";
    private static final String PERIOD_ID = "periodId";
    private static final String NUMBER = "number";
    /**
     * Sheet user object key that propertyChanged clears before the sheet is rebuilt for new
     * dimension members.
     */
    private static final String HAS_PROCESSED = "hasProcessed";
    /**
     * Page cache flag set on every dimension change. The year and period branches remove it again
     * straight away, so it stays set only after other properties change.
     */
    private static final String PROPERTY_CHANGE = "propertychange";
    /**
     * Prefix for the per-tab display-mode entry. The selected tab key, read from
     * "tabkey_selected", is appended to it.
     */
    private static final String CACHE_SHOWTYPE = "cache_showtype";
    public static final String SHARECOMPANY = "sharecompany";
    public static final String INVESTCOMPANY = "investcompany";
    /**
     * Never reassigned, so it is always 0. Calls to findHeadCells pass it for the coordinate they
     * do not fix, for example (0, column) with floating columns and (row, 0) with floating rows.
     */
    private int anyNumber = 0;


    /**
     * On a tab switch the base class swaps the model first. The head cells are then redrawn for
     * the new sheet, rows and columns hidden earlier are shown again, and the period is checked.
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        buildRowData(getCurrentTabModel(), getSpreadModel());
        restoreNoDataRowCol();
        checkPeriod();
    }

    /**
     * Existence test on the draft record whose id is the current tab's report id. propertyChanged
     * and itemClick close the page when this returns false.
     */
    @Override
    protected boolean isExistSheet() {
        return QueryServiceHelper.exists("bcm_invlimsheetentity", getCurrentReportTabInfo().getReportId());
    }

    /**
     * The rule run that follows ignores its ResultBox, so any failure messages from open rules are
     * not shown. afterRefreshReport then configures the toolbar, caches and styles for the loaded
     * sheet.
     */
    @Override
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();
        // 执行打开时触发的规则
        execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());
        afterRefreshReport();
    }

    /**
     * Rewrites the compressed client spread JSON before it is shown. It works only for status "0"
     * and otherwise returns the input unchanged, so LOCK_CELLS and ZERO_COLUMNS are not refreshed
     * in that case. For each sheet it shortens over-long names, records zero-width columns, strips
     * formulas and the values cached with them, widens the sheet to fit the data, and collects
     * locked floating head ranges. The result is the JSON compressed and encoded again, with the
     * "base64" prefix.
     */
    @Override
    protected String updateWorkPaperSheetName(String spreadStr) {
        if (!"0".equals(getCurrentReportStatus())) {
            return spreadStr;
        }
        //获取工作底稿只读浮动区 并缓存到当前sheet中
        List<Map<String, Object>> lockCells = new ArrayList<>(16);
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(getEffectiveSheet(), spreadType);
        // The input is base64 of gzip-compressed UTF-8 JSON. dealBase64Str prepares the string
        // before the decoder sees it, and decompression gives the raw JSON text.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(TempFormulaUtil.dealBase64Str(spreadStr))), java.nio.charset.StandardCharsets.UTF_8);
        //按json属性原有顺序进行解析
        JSONObject ssjsonObject = JSON.parseObject(ssjson, Feature.OrderedField);
        JSONObject sheetsNew = new JSONObject();
        // The counter moves forward once for each non-null column entry and is not reset between
        // sheets. With a single sheet and no null entries it matches the column position.
        AtomicInteger index = new AtomicInteger(0);
        // These indexes are stored under ZERO_COLUMNS and later removed from the set of columns
        // whose width is changed.
        Set<Integer> zeroColumns = Collections.synchronizedSet(new HashSet<>(16));
        Optional.ofNullable(ssjsonObject.getJSONObject("sheets")).ifPresent(sheetsOld -> sheetsOld.forEach((name, sheetObj) -> {
            JSONObject sheet = (JSONObject) sheetObj;
            // Only the "name" property is shortened, to its first 30 characters: a 35-character
            // name keeps characters 0 to 29. The key in sheetsNew is still the full name.
            sheet.put("name", StringUtils.isNotEmpty(name) && name.length() > 30 ? name.substring(0, 30) : name);
            // sheetsNew is built again with the same keys in the same order and then replaces
            // "sheets". The edits made to each sheet object are therefore kept.
            sheetsNew.put(name, sheet);
            Optional.ofNullable(sheet.get("columns")).map(JSONArray.class::cast).ifPresent(columns -> columns.forEach(column -> {
                if (column == null) {
                    return;
                }
                Object sizeStr = ((JSONObject) column).get("size");
                // isZero accepts a BigDecimal, an Integer or a numeric String. Null and any other
                // type count as non-zero, so such columns are never recorded.
                if (isZero(sizeStr)) {
                    zeroColumns.add(index.get());
                }
                index.getAndIncrement();
            }));
            Optional.ofNullable(sheet.getJSONObject("data")).map(data -> data.getJSONObject("dataTable")).ifPresent(table -> {
                // table.size() is the number of row entries in dataTable, not the highest row
                // index, so sparse rows give a smaller value.
                int maxRow = table.size();
                // Side effect of the stream: every cell that has a formula loses its cached value,
                // and every cell loses its formula. The max then gives the widest row. An empty
                // dataTable has no rows and gives 0.
                int maxCol = table.values().stream().map(colObj -> {
                    JSONObject col = (JSONObject) colObj;
                    col.forEach((colNum, cellObj) -> {
                        JSONObject cell = (JSONObject) cellObj;
                        if (Objects.nonNull(cell.getString("formula"))) {
                            cell.remove("value");
                        }
                        cell.remove("formula");
                    });
                    return col.size();
                }).max(Integer::compareTo).orElse(0);
                // Both counts get a margin of 5 above 41 and a floor of 46. For example, 50 rows
                // gives 55 and 12 rows gives 46, and a width of 42 columns gives 47.
                sheet.put("rowCount", maxRow > 41 ? maxRow + 5 : 46);
                sheet.put("columnCount", maxCol > 41 ? maxCol + 5 : 46);
                // The iterator calls back once for each floating head range, with its start row
                // and column and its spans. Only ranges whose start cell style has locked set to
                // true are kept, and each is kept as a map of row, row count, column and column
                // count keyed for the lock-cell client method.
                iteratorService.newCellsFromCell((rowStart, colStart, rowSp, colSp) -> {
                    String colStartNum = String.valueOf(colStart);
                    String rowStartNum = String.valueOf(rowStart);
                    // Each step can be missing (no row entry, no cell, no style, no locked flag),
                    // and any of them gives null, which does not count as locked.
                    Boolean isLocked = Optional.ofNullable(table.getJSONObject(rowStartNum))
                            .map(col -> col.getJSONObject(colStartNum))
                            .map(cell -> cell.getJSONObject("style"))
                            .map(style -> style.getBoolean("locked"))
                            .orElseGet(() -> null);
                    if (Boolean.TRUE.equals(isLocked)) {
                        Map<String, Object> cel = new HashMap<>(4);
                        cel.put(SpreadProperties.LockCellMethod.R.k(), rowStart);
                        cel.put(SpreadProperties.LockCellMethod.RC.k(), rowSp);
                        cel.put(SpreadProperties.LockCellMethod.C.k(), colStart);
                        cel.put(SpreadProperties.LockCellMethod.CC.k(), colSp);
                        lockCells.add(cel);
                    }
                });
            });
        }));
        // The lists are stored on the server-side sheet and not in the JSON, so the next
        // refresh2SpreadClient can lock the cells on the client and skip zero-width columns.
        getEffectiveSheet().putUserObject(LOCK_CELLS, lockCells);
        getEffectiveSheet().putUserObject(ZERO_COLUMNS, zeroColumns);
        ssjsonObject.put("sheets", sheetsNew);

        // The JSON is compressed and base64-encoded again. The "base64" prefix marks the string in
        // the same form the method accepted.
        String spreadjson = new String(Base64.getEncoder().encode(GZIPUtils.compress(JSON.toJSONString(ssjsonObject))));
        return "base64" + spreadjson;
    }

    /**
     * Tests whether a column size value is numerically zero. For example, "0.00" and a zero
     * BigDecimal give true, while "abc" and null give false.
     */
    private static boolean isZero(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).compareTo(BigDecimal.ZERO) == 0;
        }
        if (v instanceof Integer) {
            return (int) v == 0;
        }
        if (v instanceof String && NumberUtils.isNumber((String) v)) {
            return new BigDecimal((String) v).compareTo(BigDecimal.ZERO) == 0;
        }
        return false;
    }

    /**
     * Sets up the page after a load or refresh. It reads the sheet's extension members, turns the
     * toolbar on only when the template still exists, caches the spread type and display mode,
     * inserts floating slots once through modifySytle, and applies wrap text across the sheet
     * width. It ends by caching the model.
     */
    private void afterRefreshReport() {
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        InvElimPaperGenerateService.getSheetExtMember(getEffectiveSheet(), getModelId(), templateId);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,spreadtype,showtype",
                new QFBuilder("id", "=", templateId).toArray());
        // A deleted template turns off every save, generate, fetch, export, display, formula,
        // relation, link and upgrade button, and a tip is shown. The sheet can still be viewed.
        getView().setEnable(template != null,
                "btn_save", "btn_generate", "btn_access", "query_export", "btn_row_display", "bar_formulaview", "btn_addinvrel", "btn_linkadjust", "btn_upgrade", "btn_refresh");
        if (template == null) {
            getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u5e95\u7a3f\u5bf9\u5e94\u6a21\u677f\u5df2\u5220\u9664\u3002", "InvLimSheetPlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), templateId);
        // The template's showtype is used when it is non-empty. An empty value, or no template at
        // all, falls back to the NUM_AND_NAME code.
        String showType = Optional.ofNullable(template).map(t -> t.getString("showtype")).map(type -> StringUtils.isEmpty(type) ? null : type).orElseGet(InvSheetTemplateConstant.ShowTypeEnum.NUM_AND_NAME::getCode);

        // Stored per tab under the tab cache key plus "_spreadtype". The rest of the plugin looks
        // the type up again through getSpreadType and does not read this entry back.
        getPageCache().put(getCurrentTabModel().getCacheKey() + "_" + SPREADTYPE, spreadType);
        // Stores the enum's number as the current tab's display mode. getShowtype and
        // buildSingleCellData later compare that value with the btn_row_* keys.
        cacheShowtype(InvSheetTemplateConstant.ShowTypeEnum.getShowTypeEnum(showType).getNumber());

        // These casts unbox the sheet user objects. They must be present Integer values, because a
        // missing startCol or startRow raises a NullPointerException here.
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        // Null is allowed here. modifySytle then works out the slot count from the sheet size.
        Integer maxFloatIdx = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        modifySytle(spreadType, startCol, startRow, maxFloatIdx);
        //set ww
        Map<String, Object> rangeMap = new HashMap<>(16);
        // The style range starts at column 0, spans one row and covers every column of the sheet.
        // No row key is set, and the client applies the wrap-text style to this range.
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", Lists.newArrayList(features));
        cacheSpreadModel();
    }

    /**
     * Inserts the floating slots that a freshly generated sheet needs beyond the one slot that the
     * template already has. It does nothing when it has already run, when the sheet is neither
     * copied nor in AUTO status, or when the table is empty. The finally block sets isCalculate
     * even on those early returns, so later calls on this instance do nothing.
     */
    private void modifySytle(String spreadType, int startCol, int startRow, Integer maxFloatIdx) {
        try {
            String reportStatus = getCurrentReportStatus();
            // 底稿状态
            SheetStatusEnum status = SheetStatusEnum.getStatusEnumBy(reportStatus);
            boolean fromCopy = getEffectiveSheet().getUserObject().containsKey("fromCopy");
            // By operator precedence the test reads: already calculated, OR (not copied AND status
            // not AUTO), OR empty table. A copied sheet is therefore processed whatever its
            // status.
            if (Boolean.TRUE.equals(isCalculate) || !fromCopy && status != SheetStatusEnum.AUTO || getEffectiveSheet().getTable().isEmpty()) {
                return;
            }
            //默认模板已有的浮动行列数
            int orgNumber = 1;
            // For floating columns, when the count is unknown it is the columns from startCol to
            // the sheet's end. For example, 10 columns with startCol 3 gives 7, and 6 columns are
            // then inserted at column 4, right after the first slot.
            if (!isFloatRow(spreadType)) {
                if (Objects.isNull(maxFloatIdx)) {
                    maxFloatIdx = getEffectiveSheet().getMaxColumnCount() - startCol;
                }
                if (maxFloatIdx > orgNumber) {
                    frontInsertCols(startCol + 1, maxFloatIdx - orgNumber);
                }
            } else {
                if (Objects.isNull(maxFloatIdx)) {
                    maxFloatIdx = getEffectiveSheet().getMaxRowCount() - startRow;
                }
                // Floating rows mirror this. With startRow 2 and a count of 4, three rows are
                // inserted at row 3, so rows 3 to 6 hold the four relation slots.
                if (maxFloatIdx > orgNumber) {
                    frontInsertRows(startRow + 1, maxFloatIdx - orgNumber);
                }
            }
        } finally {
            setCalculate(true);
        }
    }

    /**
     * Counts the non-deleted relation records of the given type for the current model, scenario,
     * year and period. The unit is taken as the base member of the entity in the filter.
     */
    @Override
    public int getInvRelasCount(String invRelaType) {
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("scenario", "=", sceneId);
        qf.add("year", "=", yearId);
        qf.add("period", "=", periodId);
        qf.add("isdelete", "=", "0");
        qf.add("invrelatype", "=", invRelaType);
        qf.add("orgunit", "=", TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        DynamicObjectCollection relas = QueryServiceHelper.query("bcm_invrelation",
                "invrelatype,shareholder.id,investeecompany.id,shareholder.number,investeecompany.number,investeecompany.longnumber,shareholder.name,investeecompany.name", qf.toArray());
        // The query is only used for its row count. An empty result gives 0.
        return relas.isEmpty() ? 0 : relas.size();
    }

    /**
     * Sends the column indexes themselves as "data", with no count. findCells uses it to insert
     * one column in front of a given index.
     */
    private void frontInsertCols(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "report", map);
    }

    /**
     * Sends a single entry with index and count, so that count columns are inserted starting at
     * index on the client.
     */
    private void frontInsertCols(int index, int count) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);
        Map<String, Integer> param = new HashMap<>(16);
        param.put("index", index);
        param.put("count", count);
        insertRowList.add(param);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "report", map);
    }

    /**
     * The row form of the index-and-count insert, used by modifySytle for floating-row sheets.
     */
    private void frontInsertRows(int index, int count) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Map<String, Integer>> insertRowList = new ArrayList<>(16);
        Map<String, Integer> param = new HashMap<>(16);
        param.put("index", index);
        param.put("count", count);
        insertRowList.add(param);
        map.put("data", insertRowList);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", map);
    }

    /**
     * Adds "dir" set to "bottom", so each listed row gets a new row inserted after it and not
     * before it. findCells uses this to append a relation row.
     */
    private void frontInsertRowsBottom(List<Integer> list) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        List<Integer> insertRowList = new ArrayList<>(list);
        map.put("data", insertRowList);
        map.put("dir", "bottom");
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "report", map);
    }


    /**
     * 属性值发生改变事件
     *
     * @param e {@link PropertyChangedArgs}
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        //判断当前底稿是否存在，不存在则关闭当前页面
        if (!isExistSheet()) {
            // The list page is found by the pageId form parameter. If it is still open it is
            // activated and shows the error, and this page closes either way.
            IFormView list = getView().getMainView().getView((String) getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("\u5e95\u7a3f\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\uff01", "InvLimSheetPlugin_13", "fi-bcm-formplugin", new Object[0]));
                getView().sendFormAction(list);
            }
            getView().close();
            return;
        }
        // Sets the thread-level needCheckPerm flag before the rebuild, as the refresh button and
        // afterCreateNewData also do.
        ThreadCache.put("needCheckPerm", true);
        // A change with no old value returns before the base handler and before any rebuild.
        if (e.getChangeSet()[0].getOldValue() == null) {
            return;
        }
        // 不允许将维度成员置空，恢复为原值
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Writing the old member back keeps a dimension from being left empty. The base
            // handler and the rebuild are skipped for this change.
            this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            return;
        }
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        getPageCache().put(PROPERTY_CHANGE, "true");
        switch (propertyName) {
            case "bcm_fymembertree":
                // The chosen year's id is copied into the form's custom parameters under yearId.
                // The period branch below does the same under periodId.
                this.getPlugin().getView().getFormShowParameter().setCustomParam(YEAR_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_periodmembertree":
                this.getPlugin().getView().getFormShowParameter().setCustomParam(PERIOD_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));
                getPageCache().remove(PROPERTY_CHANGE);
                break;
            case "bcm_scenemembertree":
                break;
            default:
                break;
        }
        // HAS_PROCESSED is cleared, and then the rebuild runs in a fixed order: head cells, report
        // data, value cells, page setup, and finally forcePushCache.
        getEffectiveSheet().putUserObject(HAS_PROCESSED, null);
        buildRowData(getCurrentTabModel(), getSpreadModel());
        refreshReport();
        updateClientSpreadValues();
        afterRefreshReport();
        forcePushCache();
    }


    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 先校验投资关系
        if (!"btn_close".equals(itemKey) && checkRelation()) {
            return;
        }
        //判断当前底稿是否存在，不存在则关闭当前页面
        if (!isExistSheet()) {
            IFormView list = getView().getMainView().getView((String) getFormCustomParam("pageId"));
            if (list != null) {
                list.activate();
                list.showErrorNotification(ResManager.loadKDString("\u5e95\u7a3f\u4e0d\u5b58\u5728\u6216\u5df2\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u751f\u6210\uff01", "InvLimSheetPlugin_13", "fi-bcm-formplugin", new Object[0]));
                getView().sendFormAction(list);
            }
            getView().close();
            return;
        }
        // The notify flag is set before the base click handling runs. calculate sets it to false
        // for the fetch action.
        setNotifyFlag(true);
        super.itemClick(evt);
        switch (itemKey) {
            case "btn_save":
                doSave();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                String operation = ResManager.loadKDString("\u6253\u5f00\u516c\u5f0f\u89c6\u56fe", "InvLimSheetPlugin_9", "fi-bcm-formplugin", new Object[0]);
                writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
                break;
            case "btn_refresh":
                ThreadCache.put("needCheckPerm", true);
                refresh();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":
                // The button key itself becomes the display mode. changeDisplay then redraws the
                // head cells in number, name, or number-and-name form.
                cacheShowtype(itemKey);
                changeDisplay();
                cacheSpreadModel();
                break;
            case "btn_access":
                if (checkPeriod()) {
                    return;
                }
                // This runs before the unsaved-data test, so even a blocked fetch stops
                // modifySytle from inserting slots later.
                setCalculate(true);
                if (isModified()) {
                    getView().showMessage(ResManager.loadKDString("\u6709\u672a\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u8bf7\u5148\u4fdd\u5b58\uff01", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                calculate();
                break;
            case "btn_generate":
                if (checkPeriod()) {
                    return;
                }
                // The loading mask is hidden in finally, so an exception in generate does not
                // leave the page masked.
                try {
                    getView().showLoading(new LocaleString(ResManager.loadKDString("\u751f\u6210\u4e2d...", "InvLimSheetPlugin_1", "fi-bcm-formplugin", new Object[0])));
                    generate();
                } finally {
                    getView().hideLoading();
                }
                break;
            case "btn_addinvrel":
                addinvrel();
                break;
            case "btn_linkadjust":
                //联查调整分录按钮
                linkAdjust();
                break;
            case "btn_upgrade":
                upgrade();
                break;
            case "btn_execrule":
                if (isModified()) {
                    getView().showMessage(ResManager.loadKDString("\u6709\u672a\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u8bf7\u5148\u4fdd\u5b58\uff01", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                execRule();
                break;
            default:
        }
    }

    /**
     * Checks that every relation head on the sheet has user objects on its relation, unit-org,
     * shareholder and investee cells. An empty one stops the current action with a KDBizException,
     * so the false return is only reached when all heads are complete.
     */
    private boolean checkRelation() {
        Sheet sheet = getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        iteratorService.iterationRelationCell((rltCell, unitOrgCell, shareholderCell, investedCell) -> {
            if (rltCell.getUserObject().isEmpty() || unitOrgCell.getUserObject().isEmpty() || shareholderCell.getUserObject().isEmpty() || investedCell.getUserObject().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("\u5b58\u5728\u9519\u8bef\u6295\u8d44\u5173\u7cfb\uff0c\u8bf7\u5148\u5904\u7406\u540e\u6267\u884c\u5f53\u524d\u64cd\u4f5c\u3002",
                        "InvLimSheetPlugin_40", "fi-bcm-formplugin", new Object[0]));
            }
        });
        return false;
    }

    /**
     * Runs the MANUAL-type rules and reports the outcome. Messages from the ResultBox are shown as
     * one tip, and in that case no refresh happens. Otherwise each returned record whose
     * execstatus equals the FAILED index adds its bizrule number to a comma-joined list in a tip,
     * and success is shown when none failed. The sheet is refreshed when at least one record came
     * back.
     */
    private void execRule() {
        ResultBox resultBox = execRule(InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
        List<MessageInfo> messageList = resultBox.getMessageList();
        StringJoiner message = new StringJoiner("\n");
        if (CollectionUtils.isNotEmpty(messageList)) {
            messageList.forEach(ms -> message.add(ms.getMessage()));
            getView().showTipNotification(message.toString());
            return;
        }
        // execRule(String) sets data only on the path that adds no message, so the cast here
        // applies to that non-empty result array.
        Object[] results = (Object[]) resultBox.getData();
        StringJoiner msg = new StringJoiner(",");
        if (results.length > 0) {
            //判断是否存在规则执行失败的情况
            List<Long> failedIds = Arrays.stream(results).map(DynamicObject.class::cast)
                    .filter(record -> BRExecStatusEnum.FAILED.getIndex().equals(record.get("execstatus")))
                    .map(record -> record.getLong("bizrule")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(failedIds)) {
                DynamicObjectCollection bizrules = QueryServiceHelper.query("bcm_bizruleentity", "id,number",
                        new QFilter[]{new QFilter("id", "in", failedIds)});
                bizrules.forEach(rule -> msg.add(rule.getString(NUMBER)));
                String msgStr = msg.toString();
                getView().showTipNotification(String.format(ResManager.loadKDString("\u89c4\u5219\u201c%s\u201d\u6267\u884c\u5931\u8d25\uff0c\u8bf7\u524d\u5f80\u4e1a\u52a1\u89c4\u5219\u5217\u8868\u67e5\u770b\u6267\u884c\u60c5\u51b5\u3002", "InvLimSheetPlugin_33", "fi-bcm-formplugin", new Object[0]), msgStr));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u89c4\u5219\u6210\u529f\u3002", "InvLimSheetPlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
            refresh();
        }
    }

    /**
     * The period check comes first, then the duplicate-relation check, and only then saveClick,
     * which may prompt the user before it saves.
     */
    @Override
    protected void doSave() {
        if (checkPeriod()) {
            return;
        }
        if (saveCheck()) {
            return;
        }
        saveClick();
    }

    /**
     * 执行规则
     *
     * @param execType 执行类型
     */
    private ResultBox execRule(String execType) {
        // Builds a ResultBox that holds either one message or the rule execution results. The
        // template row is read with the rule fields for the execution type. Messages are added
        // when the template is missing, when no rule is assigned to the template for this type,
        // and when the assigned rules return no records. The load path passes EXECWHENOPEN and the
        // button passes MANUAL.
        ResultBox resultBox = ResultBox.of();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", InvSheetTemplateConstant.getExcRuleFields(), qfBuilder.toArray());
        if (template == null) {
            resultBox.add(ResManager.loadKDString("\u6a21\u677f\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002", "InvLimSheetPlugin_36", "fi-bcm-formplugin", new Object[0]));
            return resultBox;
        }
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        InvElimPaperGenerateService paperGenService = new InvElimPaperGenerateService(getModelId(), sceneId, yearId, periodId, orgId);
        List<DynamicObject> templateRule = paperGenService.getTemplateAssignRule(Collections.singletonList(template.getLong("id")), execType);
        if (CollectionUtils.isNotEmpty(templateRule)) {
            // The template's process number is passed to excBizRule together with the template row
            // and its assigned rules.
            String processNumber = template.getString("process.number");
            Object[] result = paperGenService.excBizRule(template, processNumber, templateRule);
            if (result.length == 0) {
                resultBox.add(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u6ca1\u6709\u53ef\u8c03\u7528\u7684\u89c4\u5219\uff0c\u8bf7\u68c0\u67e5\u76f8\u5173\u914d\u7f6e\u3002", "InvLimSheetPlugin_35", "fi-bcm-formplugin", new Object[0]));
            } else {
                resultBox.setData(result);
            }
            return resultBox;
        }
        resultBox.add(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u5206\u914d\u89c4\u5219\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5\u76f8\u5173\u914d\u7f6e\u3002", "InvLimSheetPlugin_37", "fi-bcm-formplugin", new Object[0]));
        return resultBox;
    }

    /**
     * Each check that opens a confirm box returns true and stops here. The matching branch in
     * confirmCallBack later continues the save, so saveOp runs either at once or from the
     * callback.
     */
    @Override
    public void saveClick() {
        if (checkNullExtSetCell()) return;
        if (checkDeleteData()) return;
        saveOp();
    }

    /**
     * 检查当前模版引用的模型中是否已经不包含现有模型中包含的成员，如果包含则提示是否删除
     */
    private boolean checkNullExtSetCell() {
        // Non-empty only after afterSpreadEventHandle found edited extension members that are
        // missing from the extension model. The confirm's callback id leads to dealNullExtSetData.
        String extCellNumbers = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
        if (StringUtils.isNotEmpty(extCellNumbers)) {
            showConfirm(String.format(ResManager.loadKDString("\u5f53\u524d\u6a21\u677f\u5f15\u7528\u6a21\u578b\u5df2\u4e0d\u5305\u542b%s\u6210\u5458\uff0c\u662f\u5426\u6e05\u9664\u8be5\u6570\u636e\uff1f", "InvLimSheetPlugin_26", "fi-bcm-formplugin", new Object[0]), extCellNumbers), DELETE_SPREAD_DATA_CALLBACK);
            return true;
        }
        return false;
    }

    private boolean checkDeleteData() {
        // Prompts only when the template exists, at least one pending deletion list is non-empty,
        // and more than one template uses the same extension model (extdimid). Yes and No both
        // save and record whether extension data is cleared, while Cancel stops the save. Without
        // a prompt saveExtData treats clearing as true.
        StringBuilder msg = new StringBuilder();
        String[] selectFields = InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template =
                QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        List<Object> deleteRelasList = getDeleteList(DELETERELAS);
        List<Object> deleteExtsList = getDeleteList(DELETEEXTS);
        List<Object> deleteCellsList = getDeleteList(DELETECELLS);
        if (Objects.nonNull(template) && (CollectionUtils.isNotEmpty(deleteRelasList) || CollectionUtils.isNotEmpty(deleteExtsList) || CollectionUtils.isNotEmpty(deleteCellsList))) {
            Long extModelId = template.getLong("extdimid");
            qfBuilder.clear();
            qfBuilder = new QFBuilder("extdimid", "=", extModelId);
            DynamicObjectCollection refTemplates =
                    QueryServiceHelper.query("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
            if (CollectionUtils.isNotEmpty(refTemplates) && refTemplates.size() > 1) {
                msg.append(ResManager.loadKDString("\u8be5\u6a21\u677f\u5bf9\u5e94\u62d3\u5c55\u7ef4\u6a21\u578b\u88ab\u5176\u4ed6\u6a21\u677f\u5f15\u7528\uff0c\u662f\u5426\u6e05\u9664\u5e95\u7a3f\u76f8\u5173\u62d3\u5c55\u6570\u636e\uff1f", "InvLimSheetPlugin_25", "fi-bcm-formplugin", new Object[0]));
                getView().showConfirm(msg.toString(), MessageBoxOptions.YesNoCancel,
                        new ConfirmCallBackListener(DELETE_CONFIRM＿CALLBACK, this));
                return true;
            }
        }
        return false;
    }

    private void upgrade() {
        // Upgrades the sheet's stored data to the NEWDATA_2.0 format. Sheet 0 is tested for the
        // marker, and if it is there only a notice is shown.
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        if (sheet.getUserObject().containsKey("NEWDATA_2.0")) {
            getView().showSuccessNotification(ResManager.loadKDString("\u5e95\u7a3f\u4fdd\u5b58\u62d3\u5c55\u7ef4\u6a21\u578b\u6570\u636e\u5df2\u5347\u7ea7\uff0c\u65e0\u9700\u518d\u5347\u7ea7\u3002", "InvLimSheetPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            // The extension data and the draft's data field, which is rewritten with the whole
            // spread model as JSON, are saved in one new transaction. Any exception is shown as an
            // error, and the refresh and redraw are skipped.
            PlatUtil.executeWithTXNew(tx -> {
                saveExtData();
                DynamicObject daft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");
                daft.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
                SaveServiceHelper.save(daft.getDynamicObjectType(), new Object[]{daft});
            });
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            return;
        }
        refresh();
        changeDisplay();
        getView().showSuccessNotification(ResManager.loadKDString("\u5e95\u7a3f\u4fdd\u5b58\u62d3\u5c55\u7ef4\u6a21\u578b\u6570\u636e\u5347\u7ea7\u5b8c\u6210\u3002", "InvLimSheetPlugin_20", "fi-bcm-formplugin", new Object[0]));
    }

    @Override
    protected boolean saveCheck() {
        Set<String> checkRs = checkRelationRepeat();
        if (!checkRs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u6295\u8d44\u5173\u7cfb\u6709\u91cd\u590d\uff0c\u65e0\u6cd5\u8fdb\u884c\u4fdd\u5b58\u64cd\u4f5c\u3002", "InvLimSheetPlugin_42", "fi-bcm-formplugin", new Object[0]));
        }
        return !checkRs.isEmpty();
    }

    /**
     * Returns a description of every relation head whose key repeats an earlier one. The key joins
     * unit org, shareholder, investee, relation type and category. Heads missing any of the three
     * org numbers are skipped. A duplicate reads "shareholder->investee" when the relation cell is
     * the unit-org cell itself, and "relationName->shareholder->investee" otherwise; for example,
     * two heads A to B of the same type give the entry "A->B".
     */
    private Set<String> checkRelationRepeat() {
        Sheet sheet = getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        Set<String> relationSet = new HashSet<>(16);
        Set<String> rs = new HashSet<>(16);
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationRelationCell((rltCell, unitOrgCell, shareholderCell, investedCell) -> {
            String unitOrg = (String) unitOrgCell.getUserObject(NUMBER);
            String shareholder = (String) shareholderCell.getUserObject(NUMBER);
            String investOrg = (String) investedCell.getUserObject(NUMBER);
            if (Objects.isNull(unitOrg) || Objects.isNull(shareholder) || Objects.isNull(investOrg)) {
                return;
            }
            String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String unitKey = InvElimSpreadGenerateService.packRelaKey(unitOrg, shareholder, investOrg, relationType, categorized);
            if (!relationSet.add(unitKey)) {
                if (rltCell == unitOrgCell) {
                    rs.add(String.join("->", shareholder, investOrg));
                } else {
                    String rltName = (String) rltCell.getUserObject(NAME);
                    rs.add(String.join("->", rltName, shareholder, investOrg));
                }
            }
        });
        return rs;
    }

    private void addinvrel() {
        // Opens the add-relation dialog as a modal, with the current model, period, scenario,
        // year, unit and template. closedCallBack handles its result under
        // BCM_INVSHEETRELATIONADD_CLOSECALLBACK.
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BCM_INVSHEETRELATIONADD);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("period", periodId);
        formShowParameter.setCustomParam("scenario", sceneId);
        formShowParameter.setCustomParam("year", yearId);
        formShowParameter.setCustomParam(UNITORG, orgId);
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BCM_INVSHEETRELATIONADD_CLOSECALLBACK));
        getView().showForm(formShowParameter);
    }

    private void generate() {
        // Generation reads the stored draft, so unsaved edits block it. The list refresh flag is
        // set and the status bar is reset before the entries are built.
        if (isModified()) {
            getView().showMessage(ResManager.loadKDString("\u6709\u672a\u4fdd\u5b58\u7684\u6570\u636e\uff0c\u8bf7\u5148\u4fdd\u5b58\uff01", "InvLimSheetPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        setRefreshListFlag();
        setReportStausBar(null);
        generateEntry();
    }

    private Tuple<Integer, Set<Long>, String> generateEntry() {
        // Generates elimination entries for the current draft. It returns null when the draft's
        // template is gone, and otherwise returns the service's tuple: p1 is the entry count, p2
        // the ids of templates that succeeded, and p3 the error text.
        long modelId = getModelId();
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        List<DynamicObject> sheetList = Collections.singletonList(
                BusinessDataServiceHelper.loadSingle(this.getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity"));
        // 校验模板是否存在
        String msg = validTemplates(sheetList);
        if (StringUtils.isNotEmpty(msg)) {
            getView().showErrorNotification(msg);
            return null;
        }
        InvElimSpreadGenerateService elimCreateService = new InvElimSpreadGenerateService(modelId, sceneId, yearId, periodId, orgId, sheetList);
        Tuple<Integer, Set<Long>, String> result = elimCreateService.generate();
        String errMsg = result.p3;
        // The error text is shown, but processing continues, so a partial success can still update
        // sources and report a count.
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showErrorNotification(errMsg);
        }
        // A negative count becomes 0. A count of 0 then shows no success message and writes no
        // log.
        int resultP1 = result.p1 < 0 ? 0 : result.p1;
        // 生成完成后，修改来源字段值
        Set<Long> successIds = result.p2;
        if (!successIds.isEmpty()) {
            // Drafts whose template succeeded and whose "from" is the STORAGE status are switched
            // to HAND and saved, so they are no longer marked as coming from storage.
            sheetList.stream()
                    .filter(sheet -> successIds.contains(sheet.getLong("template.id")) && SheetStatusEnum.STORAGE.status().equals(sheet.getString("from")))
                    .forEach(e -> e.set("from", SheetStatusEnum.HAND.status()));
            SaveServiceHelper.save(sheetList.toArray(new DynamicObject[0]));
        }
        if (resultP1 > 0) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("\u751f\u6210%s\u4e2a\u62b5\u9500\u5206\u5f55,\u8bf7\u8fdb\u5165\u8c03\u6574\u62b5\u9500\u5206\u5f55\u754c\u9762\u67e5\u770b\u3002", "InvLimSheetPlugin_11", "fi-bcm-formplugin", new Object[0]), Math.max(resultP1, 0)), 3000);
            writeOperationLog(String.format(ResManager.loadKDString("\u751f\u6210%s\u4e2a\u62b5\u9500\u5206\u5f55", "InvLimSheetPlugin_12", "fi-bcm-formplugin", new Object[0]), Math.max(resultP1, 0)),
                    ResultStatusEnum.SUCCESS.getName());
        }
        return result;
    }

    /**
     * Valid templates string.
     *
     * @param sheetList the sheet list
     * @return the string
     */
    private String validTemplates(List<DynamicObject> sheetList) {
        // Returns one line, ending in a line break, for each draft whose template reference is
        // null, using the draft's number. An empty string means every template exists.
        StringBuilder logMsg = new StringBuilder();
        sheetList.forEach(e -> {
            if (e.get("template") == null) {
                logMsg.append(String.format(ResManager.loadKDString("\u5e95\u7a3f\u3010%s\u3011\u6a21\u677f\u5df2\u5220\u9664\uff0c\u65e0\u6cd5\u751f\u6210\u5206\u5f55\u3002", "InvelimSheetListPlugin_24", "fi-bcm-formplugin", new Object[0]), e.getString(NUMBER))).append("\n");
            }
        });
        return logMsg.toString();
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        // Handles two dialogs. When the add-relation dialog returns a company pair, the pair is
        // checked and appended as a new floating relation. When the cell F7 returns a member, it
        // is written into the currently selected cell. A null return, or any other action id, does
        // nothing.
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (BCM_INVSHEETRELATIONADD_CLOSECALLBACK.equals(actionId) && returnData != null) {
            // The dialog returns a map that holds Long ids under sharecompany and investcompany
            // and a relation type DynamicObject under relationtype.
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            Long shareCompanyId = (Long) returnDataMap.get(SHARECOMPANY);
            Long investCompanyId = (Long) returnDataMap.get(INVESTCOMPANY);
            if (shareCompanyId == null || investCompanyId == null) {
                getView().showErrorNotification(ResManager.loadKDString("\u6295\u8d44\u5355\u4f4d\u6216\u88ab\u6295\u8d44\u5355\u4f4d\u4e0d\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01", "InvLimSheetPlugin_43", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject relationTypeDy = (DynamicObject) returnDataMap.get("relationtype");
            // The shareholder comes from the intercompany member tree and the investee from the
            // entity member tree. Both are compared by number below.
            DynamicObject shareholderDy = BusinessDataServiceHelper.loadSingle(shareCompanyId, "bcm_icmembertree");
            DynamicObject investeeCompanyDy = BusinessDataServiceHelper.loadSingle(investCompanyId, "bcm_entitymembertree");
            //投资单位和被投资单位须为独立法人
            if (checkIndependent(shareholderDy, investeeCompanyDy)) {
                getView().showErrorNotification(ResManager.loadKDString("\u6295\u8d44\u5355\u4f4d\u6216\u88ab\u6295\u8d44\u5355\u4f4d\u4e3a\u975e\u72ec\u7acb\u6cd5\u4eba\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01", "InvLimSheetPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String number = shareholderDy.getString(NUMBER);
            String investNumber = investeeCompanyDy.getString(NUMBER);
            if (number.equals(investNumber)) {
                getView().showErrorNotification(ResManager.loadKDString("\u6295\u8d44\u5355\u4f4d\u548c\u88ab\u6295\u8d44\u5355\u4f4d\u4e0d\u80fd\u4e3a\u540c\u4e00\u5355\u4f4d\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\uff01", "InvLimSheetPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
            // floatCount is the number of relations before this one is added. The new relation
            // takes slot floatCount + 1.
            int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");
            int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
            int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
            // Marked modified before any change, so fetch and generate ask for a save first.
            setModified(true);
            Map<String, Long> filterMap = commonFilterMap();
            Long orgId = filterMap.get("bcm_entitymembertree");
            Long yearId = filterMap.get("bcm_fymembertree");
            Long periodId = filterMap.get("bcm_periodmembertree");
            Long sceneId = filterMap.get("bcm_scenemembertree");
            InvestFormulaContext context = new InvestFormulaContext(getModelId(), sceneId, yearId, periodId);
            context.setSheet(getSpreadModel());
            context.setMergeOrgId(orgId);
            context.setFlowRow(isFloatRow(spreadType));
            InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
            String relationType = relationTypeDy.getString(NUMBER);
            String categorized = relationTypeDy.getString("categorized");

            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(relationType, categorized);
            headInfo.setShareholder(shareholderDy.getLong("id"), shareholderDy.getString(NUMBER), shareholderDy.getString(NAME));
            headInfo.setInvestedCompany(investeeCompanyDy.getLong("id"), investeeCompanyDy.getString(NUMBER), investeeCompanyDy.getString(NAME));
            headInfo.setRelationTypeName(relationTypeDy.getString(NAME));

            // The count grows first. For example, with 2 relations the count becomes 3 and an end
            // slot is added for slot 3. With 0 relations no slot is added, because the template's
            // single existing slot is used as slot 1, as modifySytle assumes.
            getEffectiveSheet().putUserObject("inv_relation_count", floatCount + 1);
            if (floatCount != 0) {
                formulaHandler.addEndRowOrCol(floatCount + 1, startRow, startCol);
            }
            cacheSpreadModel();
            setFloatStaus(true);
            // The head values are written into slot floatCount + 1. addSpreadStyle then takes the
            // old count to find where to insert and style on the client.
            formulaHandler.updateInvestRelaHead(startRow, startCol, floatCount + 1, headInfo);
            addSpreadStyle(spreadType, floatCount, startCol, startRow);
        } else if (CELL_F7.equals(actionId) && returnData != null) {
            // The F7 result goes into the start cell of the current selection. Number, id and name
            // are written as user objects before the display text is built.
            int r = getSpreadSelector().getStartRow();
            int c = getSpreadSelector().getStartCol();
            DynamicObject memberObject = (DynamicObject) returnData;
            String hdname = memberObject.getString(NAME);
            String hdnumber = memberObject.getString(NUMBER);
            Long hdid = memberObject.getLong("id");
            Cell cell = getEffectiveSheet().getCell(r, c);
            cell.setUserObject(NUMBER, hdnumber);
            cell.setUserObject("id", hdid);
            cell.setUserObject(NAME, hdname);
            List<Map<String, Object>> cellValues = new ArrayList<>(16);
            buildSingleCellData(cellValues, cell, hdname, hdnumber);
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            }
            cacheSpreadModel();
        }
    }

    /**
     * Returns true when either side is not an independent legal entity. The investee's flag is
     * read directly. The shareholder is looked up by number among STORAGE-type entity members of
     * this model, and when no row matches it counts as independent, so only the investee's flag
     * decides.
     */
    private boolean checkIndependent(DynamicObject shareholdCompanyDy, DynamicObject investeeCompanyDy) {
        boolean investeeIsDep = investeeCompanyDy.getBoolean("isindependentorg");
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.add(NUMBER, "in", shareholdCompanyDy.getString(NUMBER));
        qfBuilder.add("storagetype", "=", StorageTypeEnum.STORAGE.index);
        DynamicObject sharehold = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name,isindependentorg", qfBuilder.toArray());
        boolean shareholdIsDep = Objects.nonNull(sharehold) ? sharehold.getBoolean("isindependentorg") : true;
        return !investeeIsDep || !shareholdIsDep;
    }

    @Override
    protected boolean checkDeleteRow(List<Integer> rows) {
        if (CollectionUtils.isNotEmpty(rows) && rows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u884c\u5220\u9664\uff01", "InvLimSheetPlugin_28", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        // With floating rows the first two floating rows (startRow and startRow + 1) are
        // protected. With floating columns the head rows are protected: for startRow 2 and a head
        // length of 4, rows 2 to 5.
        if (isFloatRow(spreadType) && (rows.contains(startRow) || rows.contains(startRow + 1))) {
            getView().showTipNotification(ResManager.loadKDString("\u9ed8\u8ba4\u6a21\u677f\u884c\uff0c\u4e0d\u53ef\u5220\u9664!", "InvLimSheetPlugin_44", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (!isFloatRow(spreadType) && isSheetHead(startRow, rows)) {
            getView().showTipNotification(ResManager.loadKDString("\u9ed8\u8ba4\u8868\u5934\uff0c\u4e0d\u53ef\u5220\u9664!", "InvLimSheetPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 单元格更新时，将多维值收集到缓存中，提交更新时处理多维.
     */
    @Override
    protected void beforeUpdateValues(NotifyEvent e) {
        // Runs before posted cell values are applied. For each value: an edit in the account head
        // area is cancelled or clears that head, deletions and extension changes are recorded, and
        // values of the wrong data type are rejected. Cells reset this way have their client
        // formula removed and a null value pushed. The model and all four pending collections are
        // then cached.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        List<Long> deleteExtsList = new ArrayList<>(10);
        List<Pair<Long, String>> deleteCellsList = new ArrayList<>(10);
        HashMap<Long, Pair<Integer, String>> extMap = new HashMap<>(16);
        List<Map<String, Object>> contextList = new ArrayList<>(10);
        data.getValues().forEach(v -> {
            Cell cell = getEffectiveSheet().getCell((int) v.get("r"), (int) v.get("c"));
            //科目区单元格：值未变则取消更新，否则清空该单元格
            dealAccAreaUpdateValue(e, cell, v.get("v"), contextList);
            collectDeleteData(cell, v.get("v"), deleteExtsList, deleteCellsList, extMap);
            checkCellDataType(cell, v, contextList);
        });
        if (CollectionUtils.isNotEmpty(contextList)) {
            List<Map<String, Object>> formulaCells = new ArrayList<>(16);
            for (Map<String, Object> map : contextList) {
                Map<String, Object> formulaCell = new HashMap<>();
                formulaCell.put(SpreadProperties.SetFormulaMethod.R.k(), map.get(SpreadProperties.UpdataValueMethod.R.k()));
                formulaCell.put(SpreadProperties.SetFormulaMethod.C.k(), map.get(SpreadProperties.UpdataValueMethod.C.k()));
                formulaCell.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaCells.add(formulaCell);
            }
            SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", formulaCells);
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", contextList);
        }
        cacheSpreadModel();
        cacheDeleteExts(deleteExtsList);
        cacheDeleteCells(deleteCellsList);
        cacheExtMap(extMap);
    }

    /**
     * Handles an edit in the account (extension member) head area. Re-posting the same value
     * cancels the event. Any other value queues the extension id for deletion, fully clears the
     * cell, and queues a null client update, so these head cells cannot be overwritten by typing.
     */
    private void dealAccAreaUpdateValue(NotifyEvent e, Cell cell, Object newValue, List<Map<String, Object>> contextList) {
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        boolean floatRow = isFloatRow(spreadType);
        Variant data = cell.getCellData().getData();
        if (isAccCellArea(cell, floatRow)) {
            if (data.equals(new Variant(newValue))) {
                e.setCancel(true);
            } else {
                Long extId = (Long) cell.getUserObject("id");
                cacheDeleteExts(extId);
                cell.setValue(null);
                cell.setFormula(null);
                cell.clearAllUserObject();
                contextList.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
            }
        }
    }

    /**
     * With floating columns the account area is startCol from startRow plus the head length
     * downwards. For startRow 2, head length 4 and startCol 1, that means column 1 at row 6 and
     * below. Floating rows mirror this along startRow.
     */
    private boolean isAccCellArea(Cell cell, boolean floatRow) {
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        if (!floatRow) {
            int startAccCellArea = startRow + getInvSheetHeadLength();
            return cell.getRow() >= startAccCellArea && cell.getCol() == startCol;
        } else {
            int startAccCellArea = startCol + getInvSheetHeadLength();
            return cell.getCol() >= startAccCellArea && cell.getRow() == startRow;
        }

    }

    /**
     * Classifies one posted value. A null value on the account head line with a valid extension id
     * queues that extension for deletion. A null value elsewhere on that case records nothing.
     * Every other case locates the cell's heads: when the shareholder and account ids exist, a
     * null value records (account id, relation key) as a deleted cell, and a non-null value
     * records the account id with its head index and member number.
     */
    private void collectDeleteData(Cell cell, Object newValue, List<Long> deleteExtsList, List<Pair<Long, String>> deleteCellsList, HashMap<Long, Pair<Integer, String>> extMap) {
        Sheet sheet = getEffectiveSheet();
        int startRow = (int) sheet.getUserObject(START_ROW);
        int startCol = (int) sheet.getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        Long extId = (Long) cell.getUserObject("id");
        //说明数据被删除/剪切
        if (!Objects.nonNull(newValue) && LongUtil.isvalidLong(extId)) {
            if ((!isFloatRow(spreadType) && cell.getCol() == startCol) || (isFloatRow(spreadType) && cell.getRow() == startRow)) {
                deleteExtsList.add(extId);
                cell.setFormula(null);
                cell.clearAllUserObject();
            }
        } else {
            //普通单元格变化->缓存拓展维ID
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            // findHeadCells gives the relation, unit-org, shareholder, investee and account heads
            // for this value cell's position.
            iteratorService.findHeadCells(cell.getRow(), cell.getCol(), (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> {
                Object accId = accCell.getUserObject("id");
                if (!Objects.nonNull(shareholderCell.getUserObject("id")) || !Objects.nonNull(accId)) {
                    return;
                }
                //newValue为空 则说明是被删除，需要缓存下被删除的单元格id
                if (!Objects.nonNull(newValue)) {
                    String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    String unitOrg = (String) unitorgCell.getUserObject(NUMBER);
                    String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                    String investOrg = (String) investedCell.getUserObject(NUMBER);
                    String packRelaKeyEid = InvElimSpreadGenerateService.packRelaKeyEid(unitOrg,
                            shareholder, investOrg, relationType, categorized);
                    deleteCellsList.add(Pair.onePair((Long) accId, packRelaKeyEid));
                } else {
                    String headExtNumber = (String) accCell.getUserObject(NUMBER);
                    // The index kept is the account head's position: the row for floating columns
                    // and the column for floating rows. dealNullExtSetData reads it the same way.
                    extMap.put((Long) accId, Pair.onePair(isFloatRow(spreadType) ? cell.getCol() : cell.getRow(), headExtNumber));
                }
            });
        }
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // extdimid is cached by updateClientSpreadValues. Without it, or without recorded
        // extension edits, the check is skipped.
        String extModeId = getPageCache().get(getCurrentTabModel().getCacheKey() + "extdimid");
        //获取页面缓存中的单元格拓展维值
        Map extMapCache = getExtMap();
        if (LongUtil.isvalidLong(extModeId) && MapUtils.isNotEmpty(extMapCache)) {
            HashSet<String> nosSet = new HashSet<>();
            HashSet<String> numbersSet = new HashSet<>();
            Set<Long> headExtIds = new HashSet<>(10);
            // The map came back from JSON, so its keys are strings and each value is a map with p1
            // (head index) and p2 (member number).
            extMapCache.entrySet().stream().forEach(entry -> {
                Long extId = Long.parseLong((String) ((Map.Entry) entry).getKey());
                headExtIds.add(extId);
            });
            DynamicObjectCollection extModeFields = QueryServiceHelper.query("bcm_extmodelfield", "id,extmodelid,extfield",
                    new QFilter[]{new QFilter("extmodelid", "=", LongUtil.toLong(extModeId)).and("extfield", "in", headExtIds)});
            //如果存在拓展维字段不在模型中，则需要判断并处理该单元格
            Set<Long> extfields = extModeFields.stream().map(field -> field.getLong("extfield")).collect(Collectors.toSet());
            // The ids that remain are edited extensions with no field in this extension model.
            // Their indexes and numbers are added to the NOT_EXIST caches, and the save then asks
            // whether to clear them.
            headExtIds.removeAll(extfields);
            headExtIds.stream().forEach(id -> {
                LinkedHashMap<String, String> extPair = (LinkedHashMap<String, String>) extMapCache.get(String.valueOf(id));
                nosSet.add(String.valueOf(extPair.get("p1")));
                numbersSet.add(extPair.get("p2"));
            });
            cacheNullExtSetDataNo(nosSet);
            cacheNullExtSetDataNumber(numbersSet);
        }
        super.afterSpreadEventHandle(actionName);
    }

    private void cacheNullExtSetDataNumber(Set<String> numbersSet) {
        // Merges with the numbers already cached. The set removes duplicates, so cached "A,B" plus
        // new {B, C} is stored as A, B and C, in the set's iteration order.
        if (CollectionUtils.isNotEmpty(numbersSet)) {
            String numbers = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
            if (StringUtils.isNotEmpty(numbers)) {
                String[] numsArry = numbers.split(",");
                numbersSet.addAll(Arrays.stream(numsArry).collect(Collectors.toList()));
            }
            String extCellNumbers = String.join(",", numbersSet);
            getPageCache().put(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER, extCellNumbers);
        }
    }

    private void cacheNullExtSetDataNo(Set<String> nosSet) {
        // The same merge for the head indexes. Those indexes are later parsed with
        // Integer.parseInt.
        if (CollectionUtils.isNotEmpty(nosSet)) {
            String nos = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
            if (StringUtils.isNotEmpty(nos)) {
                String[] nosArr = nos.split(",");
                nosSet.addAll(Arrays.stream(nosArr).collect(Collectors.toSet()));
            }
            String extCellNos = String.join(",", nosSet);
            getPageCache().put(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE, extCellNos);
        }
    }

    @Override
    protected boolean checkDeleteCol(List<Integer> cols) {
        if (CollectionUtils.isNotEmpty(cols) && cols.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u5217\u5220\u9664\uff01", "AbstractMultiSheetPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        if (!isFloatRow(spreadType) && (cols.contains(startCol) || cols.contains(startCol + 1))) {
            getView().showTipNotification(ResManager.loadKDString("\u9ed8\u8ba4\u6a21\u677f\u5217\uff0c\u4e0d\u53ef\u5220\u9664!", "InvLimSheetPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (isFloatRow(spreadType) && isSheetHead(startCol, cols)) {
            getView().showTipNotification(ResManager.loadKDString("\u9ed8\u8ba4\u8868\u5934\uff0c\u4e0d\u53ef\u5220\u9664!", "InvLimSheetPlugin_38", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean isSheetHead(int start, List<Integer> selectedIndex) {
        // True when any selected index falls in [start, start + head length). The head length
        // comes from the sheet's dimSetting_V2.0 setting.
        AtomicBoolean flag = new AtomicBoolean(false);
        selectedIndex.forEach(index -> {
            if (start <= index && index < start + InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"))) {
                flag.set(true);
            }
        });
        return flag.get();
    }

    @Override
    protected void afterDeleteCol(int deleteCol) {
        Sheet sheet = getEffectiveSheet();
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        iteratorService.findHeadCells(anyNumber, deleteCol, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> doCache(false, rltCell, unitorgCell, shareholderCell, investedCell, accCell));
    }

    @Override
    protected void afterDeleteRow(int deleteRow) {
        Sheet sheet = getEffectiveSheet();
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        iteratorService.findHeadCells(deleteRow, anyNumber, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> doCache(true, rltCell, unitorgCell, shareholderCell, investedCell, accCell));
    }

    private void doCache(boolean isDeleteRow, Cell rltCell, Cell unitorgCell, Cell shareholderCell, Cell investedCell, Cell accCell) {
        // Records what a deleted row or column removed. When the deletion runs along the floating
        // direction a relation is gone: the relation count drops by one and its key is queued, but
        // only when shareholder, investee and relation type are all known. Any other deletion
        // removes an account line, whose extension id is queued. A missing template returns before
        // the float status is set or the model is cached.
        Sheet sheet = getEffectiveSheet();
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, templateId);
        int floatCount = (int) sheet.getUserObject("inv_relation_count");
        //删除方向与浮动方向一致时缓存被删除的投资关系，否则缓存被删除的拓展维
        if (isFloatRow(spreadType) == isDeleteRow) {
            DynamicObject template =
                    QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()), new QFBuilder("id", "=", templateId).toArray());
            if (Objects.isNull(template)) {
                return;
            }
            String relationTypeFromPaper = template.getString("invrelationtype.fbasedataid.number");
            Object unitOrg = unitorgCell.getUserObject(NUMBER);
            Object shareholder = shareholderCell.getUserObject(NUMBER);
            Object investOrg = investedCell.getUserObject(NUMBER);
            // The relation type falls back on the template's relation type when the relation cell
            // carries none. The exact rule is up to InvElimPaperGenerateService.getRelationType.
            Object relationType = getRelationType(relationTypeFromPaper, rltCell, shareholder, investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(relationType)) {
                sheet.putUserObject("inv_relation_count", floatCount - 1);
                cachDeleteRelas(categorized, (String) relationType, (String) unitOrg, (String) shareholder, (String) investOrg);
            }
        } else {
            Long extId = (Long) accCell.getUserObject("id");
            cacheDeleteExts(extId);
        }
        setFloatStaus(true);
        cacheSpreadModel();
    }

    /**
     * Returns a new mutable list when nothing is cached, so callers can always add to the result
     * and write it back.
     */
    private List<Object> getDeleteList(String deleteSign) {
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + deleteSign);
        List<Object> deleteList = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            deleteList = (List<Object>) SerializationUtils.fromJsonString(extsStr, List.class);
        }
        return deleteList;
    }

    private Map getExtMap() {
        String extsStr = getPageCache().get(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP);
        Map extMap = new HashMap<>(10);
        if (StringUtils.isNotEmpty(extsStr)) {
            extMap = SerializationUtils.fromJsonString(extsStr, Map.class);
        }
        return extMap;
    }

    /**
     * Invalid ids, as judged by LongUtil.isvalidLong, are skipped. Valid ids are appended without
     * removing duplicates, and the whole list is written back.
     */
    private void cacheDeleteExts(Long extId) {
        if (LongUtil.isvalidLong(extId)) {
            List<Object> deleteExtsList = getDeleteList(DELETEEXTS);
            deleteExtsList.add(extId);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETEEXTS, SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    private void cacheDeleteExts(List<Long> extIds) {
        if (CollectionUtils.isNotEmpty(extIds)) {
            List<Object> deleteExtsList = getDeleteList(DELETEEXTS);
            deleteExtsList.addAll(extIds);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETEEXTS, SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    /**
     * Queues the relation key in its eid form. It is later handed to saveExtData as a deleted
     * relation.
     */
    private void cachDeleteRelas(String categorized, String relationType, String unitOrg, String shareholder, String investOrg) {
        String packRelaKeyEid = InvElimSpreadGenerateService.packRelaKeyEid(unitOrg,
                shareholder, investOrg, relationType, categorized);
        List<Object> deleteRelasList = getDeleteList(DELETERELAS);
        deleteRelasList.add(packRelaKeyEid);
        getPageCache().put(getCurrentTabModel().getCacheKey() + DELETERELAS, SerializationUtils.toJsonString(deleteRelasList));
    }

    /**
     * Pairs of (account id, relation eid key) are appended to the cached cell deletions.
     */
    private void cacheDeleteCells(List<Pair<Long, String>> pairs) {
        if (CollectionUtils.isNotEmpty(pairs)) {
            List<Object> deleteExtsList = getDeleteList(DELETECELLS);
            deleteExtsList.addAll(pairs);
            getPageCache().put(getCurrentTabModel().getCacheKey() + DELETECELLS, SerializationUtils.toJsonString(deleteExtsList));
        }
    }

    /**
     * New entries replace older ones for the same extension id, so only the latest head index and
     * number are kept.
     */
    private void cacheExtMap(HashMap<Long, Pair<Integer, String>> extMap) {
        if (MapUtils.isNotEmpty(extMap)) {
            Map extMapCache = getExtMap();
            extMapCache.putAll(extMap);
            getPageCache().put(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP, SerializationUtils.toJsonString(extMapCache));
        }
    }

    /**
     * 重新处理浮动区公式
     */
    @Override
    protected void reFloatSheetHandle() {
        // Recalculates the floating area's formulas for the current relation count. The context
        // takes the consolidation scheme of the unit in the filter.
        Sheet sheet = getEffectiveSheet();
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int floatCount = (int) sheet.getUserObject("inv_relation_count");
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        InvestFormulaContext context = new InvestFormulaContext(getModelId(), sceneId, yearId, periodId);
        context.setCslschemeId(OrgServiceHelper.getCslSchemeId(orgId));
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        formulaHandler.floatSheetFormula(getSpreadModel(), orgId, spreadType, floatCount);
    }

    private void addSpreadStyle(String spreadType, int floatCount, int startCol, int startRow) {
        // Styles and fills the head of a newly added relation. Relation-type, shareholder and
        // investee cells become F7 cells. Shareholder, investee and any separate relation-type
        // cell are locked. Display text is built, and cells next to the inserted slot have their
        // values pushed again. Batched invoker calls go out only at startToInvoke, after
        // refresh2SpreadClient.
        List<Map<String, Object>> contents = new ArrayList<>(10);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2Dy = categorized2RltNumber2DyMap();
        // The width starts at 80 and only grows, so short head texts keep the default width.
        Collector collector = new Collector(80, new HashSet<>(16));
        findCells(spreadType, floatCount, startCol, startRow,
                (rltCell, unitOrgCell, shareholderCell, investedCell) -> {
                    setF7Type(invoker, rltCell);
                    setF7Type(invoker, shareholderCell);
                    lock(invoker, shareholderCell);
                    setF7Type(invoker, investedCell);
                    lock(invoker, investedCell);
                    showName(contents, unitOrgCell);
                    showName(contents, shareholderCell);
                    showName(contents, investedCell);
                    if (rltCell != unitOrgCell) {
                        initRelationType(categorized2RltNumber2Dy, rltCell);
                        showRltName(contents, rltCell);
                        setF7Type(invoker, rltCell);
                        lock(invoker, rltCell);
                    }
                    collectColNumAndCalColLength(collector, rltCell, unitOrgCell, shareholderCell, investedCell);
                },
                (cell) -> contents.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
        refresh2SpreadClient(collector, contents);
        invoker.startToInvoke();
    }

    private void refresh2SpreadClient(Collector collector, List<Map<String, Object>> contents) {
        // Nothing is sent when there are no values. Otherwise every collected head column except
        // the zero-width ones gets the collected width, and the values are sent. Any stored locked
        // ranges are sent once and then removed from the sheet.
        if (!contents.isEmpty()) {
            Set<Integer> numSet = collector.getNumSet();
            Set<Integer> zeroColumns = (Set<Integer>) getEffectiveSheet().getUserObject(ZERO_COLUMNS);
            if (CollectionUtils.isNotEmpty(zeroColumns)) {
                numSet.removeAll(zeroColumns);
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put("index", numSet.toArray());
            map.put("num", collector.getLength());
            SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), "report", map);
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", contents);
            List<Map<String, Object>> lockCells = (List<Map<String, Object>>) getEffectiveSheet().getUserObject(LOCK_CELLS);
            if (CollectionUtils.isNotEmpty(lockCells)) {
                SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", lockCells);
                getEffectiveSheet().getUserObject().remove(LOCK_CELLS);
            }
        }
    }

    private void findCells(String spreadType, int floatCount, int startCol, int startRow, QuadraConsumer<Cell, Cell, Cell, Cell> headConsumer, Consumer<Cell> otherConsumer) {
        // Finds the cells to style for the next relation slot. For floating columns, col is
        // startCol + floatCount: with startCol 3 and 2 relations, a column is inserted in front of
        // column 5, the heads and non-head values of columns 5 and 6 are passed on, and the new
        // head is at column 6. For floating rows, a row is added below row startRow + floatCount
        // and the new head is at the next row.
        List<Integer> insertCols = new ArrayList<>();
        Sheet sheet = getEffectiveSheet();
        int sheetHeadLength = getInvSheetHeadLength();
        if (!isFloatRow(spreadType)) {
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            //已有投资关系列，需往前插入一列
            int col = floatCount + startCol;
            if (floatCount != 0) {
                insertCols.add(col);
                frontInsertCols(insertCols);
                iteratorService.findHeadCells(anyNumber, col, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> headConsumer.accept(rltCell, unitorgCell, shareholderCell, investedCell));
                //其他公式列处理
                for (int i = 0; i < sheet.getMaxRowCount(); i++) {
                    // Only rows outside the head band are value rows. Both the shifted old column
                    // and the new one are resent, because the client insert moves cells.
                    if (i < startRow || i >= startRow + sheetHeadLength) {
                        Cell valueCell = sheet.getCell(i, col + 1);
                        otherConsumer.accept(valueCell);
                        Cell oldCell = sheet.getCell(i, col);
                        otherConsumer.accept(oldCell);
                    }
                }
            }
            //处理新增投资关系列的表头
            iteratorService.findHeadCells(anyNumber, col + 1, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> headConsumer.accept(rltCell, unitorgCell, shareholderCell, investedCell));
        } else {
            //浮动行：在末尾插入一行
            int row = floatCount + startRow;
            if (floatCount != 0) {
                insertCols.add(row);
                frontInsertRowsBottom(insertCols);
            }
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
            iteratorService.findHeadCells(row + 1, anyNumber, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> headConsumer.accept(rltCell, unitorgCell, shareholderCell, investedCell));
        }
    }


    /**
     * 消息确认框回调事件
     *
     * @param e {@link MessageBoxClosedEvent}
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        // For the shared-model prompt, Cancel stops the save, and Yes or No is stored as
        // CLEAR_EXT_DATA before saveOp. For the missing-member prompt, Yes also clears the data
        // cells and any other result clears only the head cells. checkDeleteData may then prompt
        // again before saving.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (DELETE_CONFIRM＿CALLBACK.equals(callBackId)) {
            if (!e.getResult().equals(MessageBoxResult.Cancel)) {
                boolean isClearExtData = MessageBoxResult.Yes.equals(e.getResult());
                getPageCache().put(CLEAR_EXT_DATA, Boolean.toString(isClearExtData));
                saveOp();
            }
        } else if (DELETE_SPREAD_DATA_CALLBACK.equals(callBackId)) {
            boolean isYes = MessageBoxResult.Yes.equals(e.getResult());
            dealNullExtSetData(isYes);
            if (checkDeleteData()) return;
            saveOp();
        }
    }

    /**
     * 底稿引用模型删除成员处理
     *
     * @param isYes 是否清除底稿数据
     */
    private void dealNullExtSetData(boolean isYes) {
        // Expects the NOT_EXIST_EXT_SETVALUE entry to be present, since it is split directly. For
        // each index, clearing data clears that line across the relation slots. With floating
        // columns, startCol 3 and 2 relations, index 8 clears cells (8,4) and (8,5). The head
        // cell, here (8,3), is cleared in every case. Both NOT_EXIST caches are then removed.
        String headIndexs = getPageCache().get(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
        String[] indexs = headIndexs.split(",");
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");

        List<Map<String, Object>> contents = new ArrayList<>(10);
        Arrays.stream(indexs).forEach(index -> {
            int extCellNo = Integer.parseInt(index);
            if (isYes) {
                if (!isFloatRow(spreadType)) {
                    //清除缓存中行下标下的单元格数据
                    getEffectiveSheet().iteratorRangeCells(extCellNo, extCellNo, startCol + 1, startCol + floatCount, (cell) -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    });
                } else {
                    //清除缓存中列下标下的单元格数据
                    getEffectiveSheet().iteratorRangeCells(startRow + 1, startRow + floatCount, extCellNo, extCellNo, (cell) -> {
                        cell.setValue(null);
                        contents.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                    });
                }
            }
            Cell headCell = !isFloatRow(spreadType) ? getEffectiveSheet().getCell(extCellNo, startCol) : getEffectiveSheet().getCell(startRow, extCellNo);
            if (Objects.nonNull(headCell)) {
                headCell.setValue(null);
                headCell.setFormula(null);
                headCell.clearAllUserObject();
                contents.add(SpreadEasyInvoker.packedUpdateCellMap(headCell.getRow(), headCell.getCol(), null));
            }
        });
        if (!contents.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", contents);
        }
        getPageCache().remove(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + NOT_EXIST_EXT_SETVALUE_NUMBER);
        cacheSpreadModel();
    }

    @Override
    protected void clearDeleteListCache() {
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETERELAS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETEEXTS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DELETECELLS);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + UPDATEEXTMAP);
        getPageCache().remove(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE);
    }

    private void calculate() {
        // Fetches values by calculating the sheet's formulas on the server. Scenario, year, period
        // and entity come from the stored draft, not from the filter, and the consolidation scheme
        // is -1 when the entity is not found. Relation numbers are taken off the relation cells
        // during the calculation and put back afterwards. The base client update runs, and the
        // extension data is saved without deletion info.
        setNotifyFlag(false);
        getView().showLoading(new LocaleString(ResManager.loadKDString("\u6570\u636e\u8ba1\u7b97\u4e2d\uff0c\u8bf7\u7a0d\u540e...", "InvLimSheetPlugin_5", "fi-bcm-formplugin", new Object[0])));
        Multimap<String, Cell> number2Cells = getAndClearRltCellNumber();
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(getCurrentReportTabInfo().getReportId(), "bcm_invlimsheetentity");
        InvestFormulaContext context = new InvestFormulaContext(getModelId(), draft.getLong("scenario.id"),
                draft.getLong("year.id"), draft.getLong("period.id"));
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", draft.getLong("entity.id")).toArray());
        context.setCslschemeId(scheme != null ? scheme.getLong("cslscheme.id") : -1L);
        context.setMergeOrgId(draft.getLong("entity.id"));
        InvestSpreadFormulaHandler formulaHandler = new InvestSpreadFormulaHandler(context);
        formulaHandler.calculateSpreadManagerFormulas(draft.getLong("entity.id"), getSpreadModel());
        // The Multimap keeps every cell under its number, so two relation cells with the same
        // number both get it back.
        number2Cells.forEach((number, cell) -> cell.setUserObject(NUMBER, number));
        // This calls the base implementation directly, not the override in this class.
        super.updateClientSpreadValues();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()), qfBuilder.toArray());
        InvElimPaperGenerateService generateService = new InvElimPaperGenerateService(context.getModelId(),
                context.getScenarioId(), context.getFyId(), context.getPeriodId(), context.getMergeOrgId());
        generateService.saveExtData(template, getSpreadModel());
        setCalculate(true);
        getView().hideLoading();
        getView().showSuccessNotification(ResManager.loadKDString("\u6267\u884c\u53d6\u6570\u6210\u529f\u3002", "InvLimSheetPlugin_8", "fi-bcm-formplugin", new Object[0]));
        String operation = ResManager.loadKDString("\u6267\u884c\u53d6\u6570", "InvLimSheetPlugin_7", "fi-bcm-formplugin", new Object[0]);
        writeOperationLog(operation, ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Strips the NUMBER user object from every relation cell and returns the stripped numbers with
     * their cells. Each pass handles the relation slot given by the loop index.
     */
    private Multimap<String, Cell> getAndClearRltCellNumber() {
        Multimap<String, Cell> number2Cells = ArrayListMultimap.create();
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");

        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);

        // Slots run from 1 to floatCount. With floating columns, startCol 3 and 2 relations,
        // columns 4 and 5 are visited, and floating rows use startRow + i in the same way.
        for (int i = 1; i < floatCount + 1; i++) {
            InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(getEffectiveSheet(), spreadType);
            if (!isFloatRow(spreadType)) {
                iteratorService.findHeadCells(anyNumber, startCol + i, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> {
                    Optional.ofNullable(rltCell)
                            .map(cell -> cell.getUserObject().remove(NUMBER))
                            .map(String.class::cast)
                            .ifPresent(number -> number2Cells.put(number, rltCell));
                });
            } else {
                iteratorService.findHeadCells(startRow + i, anyNumber, (rltCell, unitorgCell, shareholderCell, investedCell, accCell) -> {
                    Optional.ofNullable(rltCell)
                            .map(cell -> cell.getUserObject().remove(NUMBER))
                            .map(String.class::cast)
                            .ifPresent(number -> number2Cells.put(number, rltCell));
                });
            }
        }
        return number2Cells;
    }

    /**
     * 关闭表单事件
     *
     * @param e {@link BeforeClosedEvent}
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
    }

    private void beforeShowFormulaView() {

        // Asks the client for its spread JSON. The client answers through invokeAction by calling
        // showFormulaView with that JSON.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showFormulaView(String json) {
        // Opens the formula view as a modal. It receives both the server model JSON and the client
        // JSON, plus the base entity, draft, model, period, year and status.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_sheetformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        // The entity id is read from the report's common parameters by the entity dimension number
        // and converted to its base member.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("draftid", String.valueOf(getCurrentReportTabInfo().getReportId()));
        formShowParameter.setCustomParam("modelNumber", getModelNumber());
        formShowParameter.setCustomParam("period", getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", getCurrentReportCommonParam(NUMBER).get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_sheetformula_view"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    protected SheetTabModel getCurrentTabModel() {
        // Every call also stores the tab model's model id in the page cache under KEY_MODEL_ID.
        SheetTabModel sheetTabModel = super.getCurrentTabModel();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(sheetTabModel.getModelid()));
        return sheetTabModel;
    }

    /**
     * set row or col show if not none data
     */
    private void restoreNoDataRowCol() {
        // Rows and columns listed under hiderow and hidecol are made visible again. The lists are
        // not removed from the cache.
        String row = getPageCache().get("hiderow");
        if (row != null) {
            List<Integer> hideRow = (List<Integer>) SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
        }
        String col = getPageCache().get("hidecol");
        if (col != null) {
            List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ThreadCache.put("needCheckPerm", true);
        // A simulated creation stops here. A real one requires the serialized report postman, and
        // throws without it, so that the tab environment can be set up.
        if (isMockCreateNewData()) {
            return;
        }
        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);

        // Hides copy, cut, clear-contents and every insert-row and insert-column menu item.
        // Structure changes then go only through the relation dialog and the guarded delete paths.
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        //hide context menu items
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        //添加右键联查功能
        invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("\u8054\u67e5\u5206\u5f55", "InvLimSheetPlugin_14", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        invoker.startToInvoke();
    }

    private void changeDisplay() {
        // Redraws only the head cells in the current display mode. Values are not touched.
        SheetTabModel draft = getCurrentTabModel();
        buildRowData(draft, getSpreadModel());
    }

    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        // Builds the display text and writes it to both the server cell and the client update
        // list. For name "Alpha" and number "A01": the number mode gives "A01", the
        // number-and-name mode gives "A01 Alpha", and any other mode gives "Alpha". Modes are
        // compared without regard to case.
        String showType = getShowtype();
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_row_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_row_numname".equalsIgnoreCase(showType)) {
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
    }

    @Override
    public void buildRowData(SheetTabModel draft, SpreadManager spreadManager) {
        // Redraws every head on sheet 0 of the given manager. Account heads show their names. Each
        // relation head gets its display text, F7 cell types, locks, the current unit id, and
        // shareholder and investee ids looked up again from the member cache. A separate
        // relation-type cell is resolved from the template's relation rows. Widths and values are
        // pushed, and then the batched calls run.
        List<Map<String, Object>> cellValues = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        String spreadType = InvElimPaperGenerateService.getSpreadType(sheet, LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2Dy = categorized2RltNumber2DyMap();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationAccCell(cell -> showName(cellValues, cell));

        Collector collector = new Collector(80, new HashSet<>(16));
        String modelNum = MemberReader.findModelNumberById(this.getModelId());
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        invPaperSheetIteratorService.iterationRelationCell((rltCell, unitOrgCell, shareholderCell, investedCell) -> {
            showName(cellValues, unitOrgCell);
            showName(cellValues, shareholderCell);
            showName(cellValues, investedCell);
            setF7Type(invoker, shareholderCell);
            setF7Type(invoker, investedCell);
            lock(invoker, unitOrgCell);
            lock(invoker, shareholderCell);
            lock(invoker, investedCell);
            unitOrgCell.setUserObject("id", orgId);
            refreshRelationOrgId(modelNum, shareholderCell, investedCell);
            if (rltCell != unitOrgCell) {
                initRelationType(categorized2RltNumber2Dy, rltCell);
                showRltName(cellValues, rltCell);
                setF7Type(invoker, rltCell);
                lock(invoker, rltCell);
            }
            collectColNumAndCalColLength(collector, rltCell, unitOrgCell, shareholderCell, investedCell);
        });
        refresh2SpreadClient(collector, cellValues);
        invoker.startToInvoke();
    }

    private void refreshRelationOrgId(String modelNum, Cell shareholderCell, Cell investedCell) {
        // A head missing the investee or shareholder number shows a tip with both cell positions
        // (for example "B3" and "C3") and keeps its old ids. Numbers that are not found in the
        // member cache also leave the old id in place.
        Object investedNumber = investedCell.getUserObject(NUMBER);
        Object shareholderNumber = shareholderCell.getUserObject(NUMBER);
        if (Objects.isNull(investedNumber) || Objects.isNull(shareholderNumber)) {
            String msg = String.format(ResManager.loadKDString("%1$s->%2$s \u6295\u8d44\u5173\u7cfb\u5f02\u5e38\u3002", "InvLimSheetPlugin_41",
                    "fi-bcm-formplugin", new Object[0]), ExcelUtils.xy2Pos(shareholderCell.getRow(), shareholderCell.getCol()),
                    ExcelUtils.xy2Pos(investedCell.getRow(), investedCell.getCol()));
            this.getView().showTipNotification(msg);
            return;
        }

        IDNumberTreeNode investedMember = MemberReader.findEntityMemberByNum(modelNum, investedNumber.toString());
        IDNumberTreeNode shareholderMember = MemberReader.findMemberByNumber(modelNum, DimEntityNumEnum.INTERCOMPANY.getNumber(), shareholderNumber.toString());
        if (investedMember != IDNumberTreeNode.NotFoundTreeNode) {
            investedCell.setUserObject("id", investedMember.getId());
        }
        if (shareholderMember != IDNumberTreeNode.NotFoundTreeNode) {
            shareholderCell.setUserObject("id", shareholderMember.getId());
        }
    }

    private void collectColNumAndCalColLength(Collector collector, Cell rltCell, Cell unitOrgCell, Cell shareholderCell, Cell investedCell) {
        // Collects the four head columns and raises the shared width to the longest head text.
        // With the starting width of 80, "ABC" (18) changes nothing, while nine CJK characters
        // (90) raise it to 90.
        Set<Integer> numSet = collector.getNumSet();
        numSet.add(rltCell.getCol());
        numSet.add(unitOrgCell.getCol());
        numSet.add(shareholderCell.getCol());
        numSet.add(investedCell.getCol());
        Integer length = collector.getLength();
        length = Math.max(length, calLength(StringUtils.getStringValue(rltCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(unitOrgCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(shareholderCell.getValue())));
        length = Math.max(length, calLength(StringUtils.getStringValue(investedCell.getValue())));
        collector.setLength(length);
    }

    /**
     * 计算字符串的长度，中文字符计10，其他字符计6
     */
    private int calLength(String source) {
        // Null counts as 0. Only characters in the CJK Unified Ideographs block count 10, and
        // every other char, including full-width punctuation, counts 6: "AB" plus two CJK
        // characters gives 6+6+10+10=32.
        if (Objects.isNull(source)) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                length += 10;
            } else {
                length += 6;
            }
        }
        return length;
    }

    private Map<String, Map<String, List<DynamicObject>>> categorized2RltNumber2DyMap() {
        // Groups the template's relation rows by category and then by relation type number. A
        // template with no rows gives an empty map.
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        List<DynamicObject> orDefault = PaperTemplateService.buildTemp2RelationBy(Sets.newHashSet(templateId)).getOrDefault(templateId, new ArrayList<>());
        return orDefault.stream().collect(Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.categorized"),
                Collectors.groupingBy(e -> e.getString("invrelationtype.fbasedataid.number"))));
    }

    private void initRelationType(Map<String, Map<String, List<DynamicObject>>> collect, Cell rltCell) {
        // The relation cell is keyed by the simple names of the two enum classes. A missing
        // category, a missing number or no matching row leaves the cell unchanged, and when
        // several rows match the first one is used.
        Object categorized = rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
        Object rltNumber = rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.isNull(categorized) || Objects.isNull(rltNumber)) {
            return;
        }
        List<DynamicObject> dynamicObjects = collect.getOrDefault(categorized, Collections.emptyMap()).getOrDefault(rltNumber, Collections.emptyList());
        if (!dynamicObjects.isEmpty()) {
            DynamicObject dynamicObject = dynamicObjects.get(0);
            rltCell.setUserObject("id", dynamicObject.getLong("invrelationtype.fbasedataid"));
            rltCell.setUserObject(NAME, dynamicObject.getString("invrelationtype.fbasedataid.name"));
            rltCell.setUserObject(NUMBER, dynamicObject.getString("invrelationtype.fbasedataid.number"));
        }
    }

    /**
     * Locks the single cell at the given position.
     */
    private void lock(SpreadEasyInvoker invoker, Cell cell) {
        int col = cell.getCol();
        int row = cell.getRow();
        invoker.lockCell(row, col, 1, 1);
    }

    /**
     * Marks the single cell as an F7 cell. The two trailing zeros are passed as they stand.
     */
    private void setF7Type(SpreadEasyInvoker invoker, Cell cell) {
        int col = cell.getCol();
        int row = cell.getRow();
        invoker.setF7TypeCell(row, col, 1, 1, 0, 0);
    }

    /**
     * Cells with no user objects, or missing either name or number, are left as they are.
     */
    private void showName(List<Map<String, Object>> cellValues, Cell cell) {
        UserObject userObject = cell.getUserObject();
        if (userObject == null || userObject.isEmpty()) {
            return;
        }
        if (userObject.containsKey(NAME) && userObject.containsKey(NUMBER)) {
            String hdname = userObject.get(NAME).toString();
            String hdnumber = userObject.get(NUMBER).toString();
            buildSingleCellData(cellValues, cell, hdname, hdnumber);
        }
    }

    /**
     * Relation-type cells always show the name, whatever the display mode.
     */
    private void showRltName(List<Map<String, Object>> contents, Cell rltCell) {
        UserObject userObject = rltCell.getUserObject();
        if (userObject == null || userObject.isEmpty()) {
            return;
        }
        if (userObject.containsKey(NAME)) {
            String name = userObject.get(NAME).toString();
            rltCell.setValue(name);
            contents.add(packedUpdateCellMap(rltCell.getRow(), rltCell.getCol(), name));
        }
    }

    @Override
    public void spreadF7Click(int row, int col) {
        // F7 opens only on the first two head lines. Clicks anywhere else do nothing.
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        // The head's first line, at the start, is the shareholder (intercompany). The second is the
        // investee, limited to entities under the current unit. The same positions are used in
        // spreadF7LookUpData.
        if (!isFloatRow(spreadType) && row == startRow || isFloatRow(spreadType) && col == startCol) {
            openF7(DimTypesEnum.INTERCOMPANY.getNumber(), null);
        } else if (!isFloatRow(spreadType) && row == startRow + 1 || isFloatRow(spreadType) && col == startCol + 1) {
            openF7(DimTypesEnum.ENTITY.getNumber(), getInvestCompanyFilter());
        }
    }

    private void openF7(String dimNubmer, QFilter filters) {
        // Loads the model's dimension with the given number and opens a single-select leaf F7. Its
        // result comes back to closedCallBack as CELL_F7. A filter, used for the investee, also
        // hides the consolidation-scheme choice.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", getModelId()).and(NUMBER, "=", dimNubmer)});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimObj.getLong("id"), CELL_F7, null, true, SingleF7TypeEnum.LEAF);
        f7.setF7title(ResManager.loadKDString("\u6210\u5458\u9009\u62e9", "InvChangeDataCaseSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());

        if (filters != null) {
            f7.setCustomFilter(filters);
            Map<String, Object> customData = new HashMap<>(16);
            customData.put("isShowCslScheme", "0");
            f7.setCustomData(customData);
        }
        f7.click();
    }

    private QFilter getInvestCompanyFilter() {
        // Limits members to this model, the unit's consolidation scheme, and long numbers that
        // start with the unit's own, so "X%" matches X and everything below it.
        Map<String, Long> filterMap = commonFilterMap();
        Long unitorgId = filterMap.get("bcm_entitymembertree");
        DynamicObject unitOrgDy = BusinessDataServiceHelper.loadSingle(unitorgId, "bcm_entitymembertree");
        QFilter qFilters = new QFilter("model", "=", getModelId());
        qFilters.and(new QFilter("cslscheme", "=", unitOrgDy.getLong("cslscheme.id")));
        qFilters.and(new QFilter("longnumber", "like", unitOrgDy.getString("longnumber") + "%"));
        return qFilters;
    }


    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Supplies type-ahead data for the same two head lines that spreadF7Click uses. The
        // investee line adds the unit-subtree filter. The year number passed on is null when the
        // year id is not found in the member cache.
        int col = args.getC();
        int row = args.getR();
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        long modelId = getModelId();
        String dimnum = "";
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (!isFloatRow(spreadType) && row == startRow || isFloatRow(spreadType) && col == startCol) {
            dimnum = DimTypesEnum.INTERCOMPANY.getNumber();
        } else if (!isFloatRow(spreadType) && row == startRow + 1 || isFloatRow(spreadType) && col == startCol + 1) {
            dimnum = DimTypesEnum.ENTITY.getNumber();
            qFilter.and(getInvestCompanyFilter());
        }
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", getModelId()).and(NUMBER, "=", dimnum)});
        String entity = dimObj.getString("membermodel");
        qFilter.and("dimension.number", "=", dimnum);
        Map<String, Long> filterMap = commonFilterMap();
        Long yearId = filterMap.get("bcm_fymembertree");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode yearMember = MemberReader.findFyMemberById(modelNumber, yearId);
        String yearNum = yearMember == IDNumberTreeNode.NotFoundTreeNode ? null : yearMember.getNumber();
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), entity, dimnum, args, modelId, qFilter, yearNum, String.valueOf(periodId), false,
                String.valueOf(sceneId), true);
    }


    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Fill-back from type-ahead. It stores the member on the cell, shows it in the current
        // display mode, marks the page modified and caches the model.
        Cell cell = getEffectiveSheet().getCell(arg.getR(), arg.getC());
        cell.setUserObject(NUMBER, arg.getNumber());
        cell.setUserObject("id", arg.getId());
        cell.setUserObject(NAME, arg.getName());
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        buildSingleCellData(cellValues, cell, arg.getName(), arg.getNumber());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        setModified(true);
        cacheSpreadModel();
    }

    private String getShowtype() {
        // Looks up the selected tab's mode in the page cache. Failing that it uses the sheet's
        // wb_showType, then "btn_row_numname", and it caches the result so that later calls hit
        // the page cache.
        String tabid = getPageCache().get("tabkey_selected");
        String showtype = getPageCache().get(CACHE_SHOWTYPE + tabid);
        if (showtype == null) {
            Object wbShowType = getEffectiveSheet().getUserObject("wb_showType");
            if (wbShowType != null) {
                showtype = wbShowType.toString();
            } else {
                showtype = "btn_row_numname";
            }
            cacheShowtype(tabid, showtype);
        }
        return showtype;
    }

    private void cacheShowtype(String showtype) {
        String tabid = getPageCache().get("tabkey_selected");
        cacheShowtype(tabid, showtype);
    }

    private void cacheShowtype(String tabid, String showtype) {
        getPageCache().put(CACHE_SHOWTYPE + tabid, showtype);
    }

    public void setCalculate(Boolean calculate) {
        // Setting true stops modifySytle from inserting floating slots again on this instance.
        this.isCalculate = calculate;
    }

    public void linkAdjust() {
        // Opens the adjustment entries behind one value cell. The selection must be a single cell
        // inside the formula area with a non-null value. An eid on the cell is resolved through
        // the link mapping records. A cell without an eid whose value is unchanged falls back on
        // template entry matching by extension dimension. When neither yields ids, a tip is shown.
        super.checkPerm("btn_linkadjust", getView().getEntityId());
        // 判断是否选择了数据区域
        String selectorRect = getSelectorRect();
        String[] split = selectorRect.split(":");
        // The rectangle has the form "A1:B2". Both ends must be the same cell, as in "C5:C5".
        if (!split[0].equals(split[1])) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u533a\u57df\u5185\u5355\u4e2a\u5355\u5143\u683c\u518d\u8054\u67e5\u3002", "InvLimSheetPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 判断是否在数据区域内
        int rowNumber = this.getSelectorStartRow(), colNumber = this.getSelectorStartCol();
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int floatCount = (int) getEffectiveSheet().getUserObject("inv_relation_count");
        String spreadtype = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        boolean isFloatRow = spreadtype.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode());
        PositionInfo p = new PositionInfo(getEffectiveSheet(), isFloatRow);
        Cell selectCell = getEffectiveSheet().getCell(rowNumber, colNumber);
        // The cell qualifies when its column is in [formulaStartCol, formulaStartCol +
        // floatCount), its row is from formulaStartRow to endRow, and its value is non-null.
        if (!(colNumber >= p.formulaStartCol() && rowNumber >= p.formulaStartRow()
                && colNumber < p.formulaStartCol() + floatCount && rowNumber <= p.endRow() && selectCell.getValue() != null)) {
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u6570\u636e\u533a\u57df\u5185\u6709\u6548\u7684\u5355\u5143\u683c\u518d\u8054\u67e5\u3002", "InvLimSheetPlugin_18", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 开始执行联查
        SheetTabInfo tab = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
        Object linkId = selectCell.getUserObject("eid");
        Set<Long> sheetEntrys = new HashSet<>(16);
        boolean isCheckRecord = false;
        if (linkId != null) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_linkadjust_mapping", "id,elim,elimentry", new QFilter[]{
                    new QFilter("model", "=", getModelId()).and("linkid", "=", linkId).and("biztype", "=", "1"),});
            // Each mapping's elim record id becomes an adjustment id, and openAdjustPage filters
            // on these ids directly.
            sheetEntrys = Arrays.stream(dynamicObjects).map(dy -> ((DynamicObject) dy.get("elim")).getLong("id")).collect(Collectors.toSet());
            // 若存在数据没有写入映射表的，尝试使用之前根据拓展维联查方式
        } else if (!selectCell.isChangeVal()) {
            sheetEntrys = getOldElimIDs(tab, rowNumber, colNumber, startCol, startRow);
            isCheckRecord = true;
        }
        if (sheetEntrys.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u672a\u5339\u914d\u5230\u5bf9\u5e94\u7684\u5206\u5f55\u6570\u636e\uff0c\u8054\u67e5\u5931\u8d25\u3002", "InvLimSheetPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        openAdjustPage(tab, sheetEntrys, isCheckRecord);
    }

    private Set<Long> getOldElimIDs(SheetTabInfo tab, int rowNumber, int colNumber, int startCol, int startRow) {
        // Finds template entry records whose rule expression points at the cell's extension
        // dimension. A missing template counts as spread type "1", and no matching is done.
        // Entries with either expression equal to "bn" are skipped. Otherwise ruleexpr as a long
        // is used, or ruleexprdept when that is 0. The id of the owning entry record is collected,
        // not the id of the row.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(tab.getTemplateId()), "bcm_papertemplate");
        String spreadType = template == null ? "1" : template.getString("spreadtype");
        // With floating columns the extension head sits at startCol on the cell's row, and
        // otherwise at startRow in the cell's column.
        Cell extDimCell = spreadType.equals(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode()) ? getEffectiveSheet().getCell(rowNumber, startCol) : getEffectiveSheet().getCell(startRow, colNumber);
        Long extdimid = LongUtil.toLong(extDimCell.getUserObject("id"));
        Set<Long> sheetEntrys = new HashSet<>(16);
        if (extdimid != 0 && template != null) {
            Map<Object, DynamicObject> entrys = BusinessDataServiceHelper.loadFromCache("bcm_invsheetttplentrys", new QFilter[]{new QFilter("model", "=", this.getModelId()).and("sheettemplate.id", "=", template.getLong("id"))});
            entrys.forEach((key, dy) -> {
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("invelimtplentry");
                dynamicObjectCollection.forEach(entry -> {
                    String ruleexpr = (String) entry.get("ruleexpr");
                    String ruleexprdept = (String) entry.get("ruleexprdept");
                    if ((StringUtils.isBlank(ruleexpr) || !ruleexpr.equals("bn")) && (StringUtils.isBlank(ruleexprdept) || !ruleexprdept.equals("bn"))) {
                        Long exprId = LongUtil.toLong(ruleexpr) != 0 ? LongUtil.toLong(ruleexpr) : LongUtil.toLong(ruleexprdept);
                        if (extdimid.compareTo(exprId) == 0) sheetEntrys.add(dy.getLong("id"));
                    }
                });
            });
        }
        return sheetEntrys;
    }

    private void openAdjustPage(SheetTabInfo tab, Set<Long> sheetEntrys, boolean isCheckRecord) {
        // Queries adjustments for the current model, scenario, year, period and entity number, by
        // id, or by checkrecord when the ids came from template matching. It opens them in a new
        // main tab under the nearest bcm_apphome ancestor, or under this view when there is none.
        // A tab already open for the same id set is activated instead.
        Long modelId = this.getModelId();
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(modelNumber, orgId);
        QFBuilder tempQF = new QFBuilder("model", "=", modelId);
        tempQF.add("scenario", "=", sceneId);
        tempQF.add("year", "=", yearId);
        tempQF.add("period", "=", periodId);
        tempQF.add("entity.number", "=", entityMember.getNumber());
        if (isCheckRecord) {
            tempQF.add("checkrecord", "in", sheetEntrys);
        } else {
            tempQF.add("id", "in", sheetEntrys);
        }
        DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id", tempQF.toArray());

        if (!adjusts.isEmpty()) {
            List<Long> idList = adjusts.stream().map(e -> (Long) e.getLong("id")).collect(Collectors.toList());
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            while (parentView != null && !parentView.getEntityId().equals("bcm_apphome")) {
                parentView = parentView.getParentView();
            }
            Collections.sort(idList);
            // The page id hashes the ids in query order joined by "_", so ids 5 and 7 give the
            // hash of "5_7". The sort above affects only the id list passed to the page.
            String menuPageID = String.format("invsheet_to_rptadjust_%s", adjusts.stream().map(e -> e.getString("id")).collect(Collectors.joining("_")).hashCode());
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType", "invView");
                parameter.setCustomParam("selectedOrgid", orgId);
                parameter.setCustomParam("modelId", modelId);
                parameter.setCustomParam("scenarioId", sceneId);
                parameter.setCustomParam("yearId", yearId);
                parameter.setCustomParam("perioId", periodId);
                parameter.setCustomParam("adjustIds", idList);
                parameter.setFormId("bcm_rptadjust_list");
                parameter.setCaption(String.format(ResManager.loadKDString("\u8054\u67e5\uff1a%s", "InvLimSheetPlugin_15", "fi-bcm-formplugin", new Object[0]), entityMember.getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                if (parentView == null) {
                    getView().showForm(parameter);
                } else {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    getView().sendFormAction(parentView);
                }
            }

            String opName = ResManager.loadKDString("\u8054\u67e5\u5206\u5f55", "InvLimSheetPlugin_14", "fi-bcm-formplugin", new Object[0]);
            writeLog(opName, String.format(ResManager.loadKDString("\u201c%1$s\u201d\u5e95\u7a3f\u201c%2$s\u201d%3$s\u6210\u529f\u3002", "InvLimSheetPlugin_17", "fi-bcm-formplugin", new Object[0]), entityMember.getNumber(), tab.getTabName(), opName));
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u672a\u5339\u914d\u5230\u5bf9\u5e94\u7684\u5206\u5f55\u6570\u636e\uff0c\u8054\u67e5\u5931\u8d25\u3002", "InvLimSheetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 根据查询的数据表，更新底稿每一行的单元格显示值。
     */
    @Override
    protected void updateClientSpreadValues() {
        // Fills value cells from the stored extension data. No template falls back on the base
        // behaviour, and a sheet without the NEWDATA_2.0 marker only shows an upgrade tip. Each
        // complete head reads its value by account id and relation key, and its eid by the eid
        // key. Cells without a complete head are resent when changed or when they hold a formula.
        // With CM015 on, zeros are sent as null. When nothing is collected the base update runs.
        DynamicObject template =
                QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", InvSheetTemplateConstant.getSelectFields()), new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId())).toArray());
        if (Objects.isNull(template)) {
            super.updateClientSpreadValues();
            return;
        }
        if (!getEffectiveSheet().getUserObject().containsKey("NEWDATA_2.0")) {
            getView().showTipNotification(ResManager.loadKDString("\u5e95\u7a3f\u672a\u5347\u7ea7\uff0c\u8bf7\u70b9\u51fb\u201c\u5347\u7ea7\u62d3\u5c55\u6a21\u578b\u201d\u5b8c\u6210\u5347\u7ea7\u3002", "InvLimSheetPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // afterSpreadEventHandle reads this entry to find the extension model.
        getPageCache().put(getCurrentTabModel().getCacheKey() + "extdimid", String.valueOf(template.getLong("extdimid")));
        Table<String, String, Object> calValueTable = getCalValueTable(template);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        Sheet effectiveSheet = getEffectiveSheet();
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(effectiveSheet, InvElimPaperGenerateService.getSpreadType(effectiveSheet,
                template.getLong("id")));
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, unitOrgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            formulaCellRemoveValue(valueCell);
            Object shareholder = shareholderCell.getUserObject(NUMBER);
            Object investOrg = investedCell.getUserObject(NUMBER);
            Object unitOrg = unitOrgCell.getUserObject(NUMBER);
            Object relationType = getRelationType(PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id")), rltCell, shareholder, investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            Object accountId = accCell.getUserObject("id");
            if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accountId)) {
                String accString = String.valueOf(accountId);
                Object value = calValueTable.get(accString, InvElimSpreadGenerateService.packRelaKey((String) unitOrg, (String) shareholder,
                        (String) investOrg, (String) relationType, categorized));
                if (ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM015.getNumber())) {
                    if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                        value = null;
                    }
                }
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", valueCell.getRow());
                e.put("c", valueCell.getCol());
                // A null stored value on a cell marked formula_fail shows the cell's fp user
                // object instead.
                value = Objects.isNull(value) && Objects.nonNull(valueCell.getUserObject("formula_fail")) ? valueCell.getUserObject("fp") : value;
                e.put("v", value);
                valueCell.setValue(value);
                valueCell.setUserObject("eid", calValueTable.get(accString, InvElimSpreadGenerateService.packRelaKeyEid((String) unitOrg, (String) shareholder,
                        (String) investOrg, (String) relationType, categorized)));
                cellValues.add(e);
                // Clearing the changed flag means later passes resend the cell only when it has a
                // formula, and linkAdjust's fallback treats the value as unchanged.
                valueCell.setChangeVal(false);
            } else if (valueCell.isChangeVal() || valueCell.hasFormula()) {
                Object value = valueCell.getValue();
                if (ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM015.getNumber())) {
                    if (value instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                        value = null;
                    }
                }
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", valueCell.getRow());
                e.put("c", valueCell.getCol());
                e.put("v", value);
                cellValues.add(e);
                valueCell.setChangeVal(false);
            }
        });
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            cacheSpreadModel();
        } else {
            super.updateClientSpreadValues();
        }
    }

    private void formulaCellRemoveValue(Cell valueCell) {
        // Blanks a formula cell's value before it is filled again, unless the cell carries an
        // isChanged or ff user object.
        if (Objects.isNull(valueCell.getUserObject("isChanged")) && valueCell.hasFormula() && Objects.isNull(valueCell.getUserObject("ff"))) {
            valueCell.setValue(null);
        }
    }

    private Object getRelationType(String relationTypeFromPaper, Cell rltCell, Object shareholder, Object investOrg) {
        return InvElimPaperGenerateService.getRelationType(relationTypeFromPaper, rltCell, shareholder, investOrg);
    }

    private Table<String, String, Object> getCalValueTable(DynamicObject template) {
        // A template with no extension model gives an empty table, so every lookup returns null
        // and the head-complete cells are sent as null.
        String dataModel = template.getString("extdimid.number");
        if (Objects.isNull(dataModel)) {
            return HashBasedTable.create();
        }
        long modelId = getModelId();
        Map<String, Long> filterMap = commonFilterMap();
        Long orgId = filterMap.get("bcm_entitymembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long sceneId = filterMap.get("bcm_scenemembertree");

        InvElimSpreadGenerateService invElimSpreadGenerateService = new InvElimSpreadGenerateService(modelId, sceneId, yearId, periodId, orgId);
        return invElimSpreadGenerateService.getTemp2CalValueTable(dataModel);
    }

    @Override
    protected Object[] saveReportRecord(String spreadJson, DynamicObject invLimSheetEntity, boolean isSaveRecord) {
        // The extension data and the base record are written inside one executeWithTXNew call. The
        // array holder carries the result out of the lambda, because a lambda cannot assign a
        // local variable.
        Object[][] result = new Object[1][];
        PlatUtil.executeWithTXNew(tx -> {
            saveExtData();
            result[0] = super.saveReportRecord(spreadJson, invLimSheetEntity, isSaveRecord);
        });
        return result[0];
    }

    /**
     * 数据保存完成后，清空页面缓存信息
     **/
    @Override
    protected void afterSaveReportData() {
        super.afterSaveReportData();
        clearDeleteListCache();
    }

    private void saveExtData() {
        // Saves extension data with the pending deletions. The anonymous service accepts only the
        // current template's id in idCheck. CLEAR_EXT_DATA defaults to true when no prompt stored
        // an answer, and it is removed afterwards so the next save defaults again. The NEWDATA_2.0
        // user object is then written and the model cached.
        long modelId = this.getModelId();
        Map<String, Long> filterMap = commonFilterMap();
        Long sceneId = filterMap.get("bcm_scenemembertree");
        Long yearId = filterMap.get("bcm_fymembertree");
        Long periodId = filterMap.get("bcm_periodmembertree");
        Long orgId = filterMap.get("bcm_entitymembertree");
        String[] selectFields = InvSheetTemplateConstant.getSelectFields();
        QFBuilder qfBuilder = new QFBuilder("id", "=", LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", String.join(",", selectFields), qfBuilder.toArray());
        InvElimPaperGenerateService generateService = new InvElimPaperGenerateService(modelId, sceneId, yearId, periodId, orgId) {
            @Override
            public boolean idCheck(long templateId) {
                return templateId == template.getLong("id");
            }
        };
        Boolean isClearExtData = Optional.ofNullable(getPageCache().get(CLEAR_EXT_DATA)).map(Boolean::parseBoolean).orElse(true);
        InvSheetDeleteInfo deleteInfo = new InvSheetDeleteInfo();
        deleteInfo.setClearExtData(isClearExtData);
        deleteInfo.setDeleteRelas(getDeleteList(DELETERELAS));
        deleteInfo.setDeleteExts(getDeleteList(DELETEEXTS));
        deleteInfo.setDeleteCells(getDeleteList(DELETECELLS));
        generateService.saveExtData(template, getSpreadModel(), deleteInfo);

        getEffectiveSheet().putUserObject("NEWDATA_2.0", null);
        getPageCache().remove(CLEAR_EXT_DATA);
        cacheSpreadModel();
    }

    /**
     * Rejects values that do not fit the extension member's data type. The head is the startCol
     * cell of the row for floating columns, or the startRow cell of the column for floating rows.
     * Numbers are allowed only for numext. Strings are allowed for dateext only when they parse as
     * yyyy-MM-dd, so "abc" is rejected, and otherwise only for textext.
     */
    protected void checkCellDataType(Cell cell, Map<String, Object> newCell, List<Map<String, Object>> contextList) {
        Object newValue = newCell.get("v");
        int startRow = (int) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (int) getEffectiveSheet().getUserObject(START_COL);
        String spreadType = InvElimPaperGenerateService.getSpreadType(getEffectiveSheet(), LongUtil.toLong(getCurrentReportTabInfo().getTemplateId()));
        Cell extCell = isFloatRow(spreadType) ? getEffectiveSheet().getCell(startRow, cell.getCol()) : getEffectiveSheet().getCell(cell.getRow(), startCol);
        String extNumber = (String) extCell.getUserObject(NUMBER);
        boolean flag = true;
        if (StringUtils.isNotEmpty(extNumber)) {
            Map<String, DataTypeEnum> sheetExtDataTypeMap = getSheetExtDataTypeMapCache();
            DataTypeEnum dataTypeEnum = sheetExtDataTypeMap.get(extNumber);
            if (dataTypeEnum != null) {
                String index = dataTypeEnum.getOIndex();
                String valueField = InvExtDataSaveService.getValueField(index);
                if (new Variant(newValue).isNumber() && !valueField.equals("numext")) {
                    flag = false;
                } else if (new Variant(newValue).isString() && valueField.equals("dateext")) {
                    String string = newValue.toString();
                    try {
                        new SimpleDateFormat("yyyy-MM-dd").parse(string);
                    } catch (ParseException parseException) {
                        flag = false;
                    }
                } else if (new Variant(newValue).isString() && !valueField.equals("textext"))
                    flag = false;
            }
        }

        // A rejected value is removed from the posted data and the cell is cleared. Its user
        // objects are cleared too, except fo and vo, and the null client update is queued in
        // contextList.
        if (!flag) {
            contextList.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
            cell.setValue(null);
            cell.setFormula(null);
            newCell.remove("v");
            Object of = cell.getUserObject("fo");
            Object ov = cell.getUserObject("vo");
            cell.getUserObject().clear();
            if (Objects.nonNull(of)) {
                cell.getUserObject().put("fo", of);
            }
            if (Objects.nonNull(ov)) {
                cell.getUserObject().put("vo", ov);
            }
        }
    }

    /**
     * Built once per tab and then read back from the page cache in serialized form. It maps each
     * extension member number on the sheet to its DataTypeEnum.
     */
    protected Map<String, DataTypeEnum> getSheetExtDataTypeMapCache() {
        String dataTypeMapStr = getPageCache().get(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE);
        Map<String, DataTypeEnum> dataTypeMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(dataTypeMapStr)) {
            dataTypeMap = (Map<String, DataTypeEnum>) ObjectSerialUtil.deSerializedBytes(dataTypeMapStr);
            return dataTypeMap;
        }
        DynamicObjectCollection sheetExtMembers = getSheetExtMember();
        Map<String, DataTypeEnum> finalDataTypeMap = dataTypeMap;
        sheetExtMembers.stream().forEach(extMember -> {
            String dataTypeIndex = (String) extMember.get("dataType");
            String number = (String) extMember.get(NUMBER);
            DataTypeEnum dataTypeEnum = DataTypeEnum.getDataTypeEnumByIndex(dataTypeIndex);
            finalDataTypeMap.put(number, dataTypeEnum);
        });
        getPageCache().put(getCurrentTabModel().getCacheKey() + DATATYPE_MAP_CACHE, ObjectSerialUtil.toByteSerialized(finalDataTypeMap));
        return finalDataTypeMap;
    }

    public DynamicObjectCollection getSheetExtMember() {
        // Collects the distinct non-empty member numbers of the account head cells and loads those
        // members for the template.
        Set<String> extNumbers = new HashSet<>(16);
        Sheet sheet = getEffectiveSheet();
        Long templateId = LongUtil.toLong(getCurrentReportTabInfo().getTemplateId());
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, InvElimPaperGenerateService.getSpreadType(sheet, templateId));
        invPaperSheetIteratorService.iterationAccCell(accCell -> {
            String number = (String) accCell.getUserObject(NUMBER);
            if (StringUtils.isNotEmpty(number)) {
                extNumbers.add(number);
            }
        });
        return ExtDimensionHelper.getSheetExtMemberByTemplate(this.getModelId(), extNumbers, templateId);
    }

    private int getInvSheetHeadLength() {
        // Head length comes from the sheet's dimSetting_V2.0 user object, and head range checks
        // and the account area start use it.
        return InvestConstant.getSheetHeadLength((String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
    }

    @Override
    public void removeSpreadClientFormula() {
        // Removes client formulas from every cell that has a formula or a value, and sends the
        // server values again so the displayed figures stay. A sheet with no such cells makes no
        // client call.
        Sheet effectiveSheet = getEffectiveSheet();
        List<Map<String, Object>> formulaCells = new ArrayList<>(16);
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        effectiveSheet.iteratorCells((cell) -> {
            if (Objects.nonNull(cell.getFormula()) || Objects.nonNull(cell.getValue())) {
                Map<String, Object> formulaCell = new HashMap<>();
                formulaCell.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formulaCell.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formulaCell.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaCells.add(formulaCell);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }

        });
        if (formulaCells.isEmpty()) {
            return;
        }
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", formulaCells);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
    }

    /**
     * Mutable holder for the width and the head column set. Lambdas cannot reassign captured
     * locals, so they update this object instead. Both places that create it start the width at
     * 80.
     */
    static class Collector {

        private Integer length;
        private Set<Integer> numSet;

        public Collector(Integer length, Set<Integer> numSet) {
            this.length = length;
            this.numSet = numSet;
        }

        public Integer getLength() {
            return length;
        }

        public void setLength(Integer length) {
            this.length = length;
        }

        public Set<Integer> getNumSet() {
            return numSet;
        }

    }
}
