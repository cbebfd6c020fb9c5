/*
 * Runs a multi-tab spreadsheet form for filling in inner-trade working papers: it loads each tab
 * from a saved report or a template version, checks and normalizes the cells a user edits, and
 * saves the sheet back with the report's status. A tab is opened from a serialized postman
 * parameter, and loadSheetData rebuilds it whenever the tab or a header condition changes. A save
 * first asks the client for the spread JSON, and the answer comes back through
 * actionSaveSpreadJson. Between requests, everything lives in the page cache: the tab manager, the
 * current spread model, the modified flag, pending-action flags and per-tab mutex states.
 * Subclasses supply row limits, styling, row extraction and validation.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.innertrade.adjust.AdjustRecordHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeContext;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrMergeResult;
import kd.fi.bcm.business.innertrade.model.IntrReportData;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.OrgAssignFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.ReadOrWriteAuthFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.SceneFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.StatusFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.VersionFilter;
import kd.fi.bcm.business.papertemplate.filterchain.filter.YearPeriodFilter;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.encrypt.Encrypt;
import kd.fi.bcm.common.encrypt.EncryptFactory;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrReportStatusEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportCacheService;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportPostmanByTemplate;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabManager;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Subclasses must supply the row limit, row styling on edit, extra spread listeners, table styling
 * and menu locking, template config, row insertion, the full row set for saving, data validation
 * and the post-save hook. They must also say whether the sheet is a cls report, because that
 * choice changes row indexing in updateSpread and the row bound in the edit listener.
 */
public abstract class AbstractIntrReportPlugin extends SpreadBasePlugin implements IIncreaseReportTab, ISpreadModelSupplier {

    /**
     * Encoder applied in getMutexKey, so the mutex key and the page-cache key for a tab's lock are
     * the encoded form of the six joined ids rather than the raw string.
     */
    protected final static Encrypt encrypt = EncryptFactory.getInstance("Encrypt_Five");
    /**
     * Default joiner for getUniqueKey; displayInfo passes a comma instead.
     */
    public final static String SPLIT_SYMBLE = "_";

    /**
     * Key of the spread control; every client spread call and lookup data push in this class
     * targets it.
     */
    protected static final String SPREAD_KEY = "report";
    protected static final String REPORT_TAB = "reporttab";
    /**
     * Custom event carrying one tab key to close; closeTab also sends this command back to the
     * client after the server side has dropped the tab.
     */
    private static final String CMDNAMEKEY = "closeTab";
    /**
     * Custom event whose argument is a JSON array of objects with an "id" entry, one per tab to
     * close.
     */
    private static final String CMDNAMEKEYS = "closeTabs";

    /**
     * Page-cache key holding the modified flag as the text "true" or "false"; isModified reads an
     * absent entry as false.
     */
    private static final String IS_MODIFY = "is_modify";
    /**
     * Confirm callback prefix; the id is sent as "switch_tab,<targetKey>" and split on the comma
     * in confirmCallBack.
     */
    private static final String SWITCH_TAB = "switch_tab";
    /**
     * Confirm callback prefix for closing the selected modified tab, sent as "close_tab,<tabKey>".
     */
    private static final String CLOSE_TAB = "close_tab";
    private static final String FRESH_TAB = "fresh_tab";
    /**
     * Used both as a confirm callback id and, after the user chooses to save, as a page-cache flag
     * telling afterSaveAction to close the view.
     */
    private static final String QUIT_VIEW = "quit_view";
    public static final String CHANGE_CONDITION = "change_condition";
    /**
     * Page-cache key for the JSON of the spread model now shown, written by cacheSpreadModel and
     * read back by getSpreadModel.
     */
    public static final String INTR_SM_CACHE_KEY = "intr_sm";
    /**
     * Set to "true" when the user chooses to save before closing the selected tab; afterSaveAction
     * closes the tab and clears it.
     */
    public static final String CLOSE_TAB_FLAG_KEY = "close_tab_flag";
    /**
     * Holds the key of the tab to switch to after a confirmed save; afterSaveAction selects and
     * loads that tab and then removes it.
     */
    public static final String SWITCH_TAB_KEY = "switch_tab_key";
    /**
     * Set by btn_save and by the change-condition confirm; afterSaveAction consumes it to show the
     * success message and write the save log.
     */
    public static final String SAVE_ACTION = "SAVE_ACTION";
    /**
     * Set once the quit confirm has been answered, so the next beforeClosed lets the view close
     * instead of asking again.
     */
    public static final String CONFIRM_CLOSE = "confirmClose";
    /**
     * When present, invokeSaveSpreadJsonEvent skips the save permission check and
     * actionSaveSpreadJson only stores the client JSON in the tab, without writing to the
     * database; actionSaveSpreadJson removes it on each callback.
     */
    public static final String NOSAVE = "nosave";

    /**
     * Buttons that must pass checkOrgPeriodOpen before itemClick handles them; a closed period
     * throws and aborts the click.
     */
    private static final Set<String> PERIOD_CHECK_BTNS = Sets.newHashSet("btn_save", "btn_complete", "btn_back", "btn_genadjust", "btn_caculate", "btn_cancel", "btn_commit", "btn_convert", "btn_reset");
    /**
     * Holds the same nine buttons as PERIOD_CHECK_BTNS. updateButtonAndStyle hides them all for a
     * non-DC currency and disables them all when the tab is read-only or locked.
     */
    private static final Set<String> READONLY_CHECK_BTNS = Sets.newHashSet("btn_save", "btn_complete", "btn_cancel", "btn_commit", "btn_caculate", "btn_reset", "btn_convert", "btn_back", "btn_genadjust");
    public final static String RESET_TABLE = "reset_table";
    /**
     * Page-cache value stored under a tab's mutex key when the mutex request failed; initTabLock
     * then marks the tab locked without asking again.
     */
    public static final String LOSE_LOCK = "loseLock";
    /**
     * Page-cache value stored under a tab's mutex key when this page holds the lock; only then
     * does a non-forced release give it back.
     */
    public static final String HAS_LOCK = "hasLock";
    /**
     * Header fields whose changes propertyChanged handles; entity is not among them.
     */
    private static final Set<String> PROPER_CHANGE_SPEC_DEAL = Sets.newHashSet("scenario", "year", "period", "currency");

    /**
     * Wrapper over the page cache that persists the tab manager and per-tab data; built in
     * initialize, so it exists before any listener runs.
     */
    private IntrReportCacheService cacheService;
    /**
     * Per-request copy of the tab manager, loaded lazily; changes to it only reach later requests
     * after cacherReportTabManager writes it back.
     */
    private IntrReportTabManager manager;

    /**
     * Per-request copy of the spread model, so repeated getSpreadModel calls in one request share
     * one deserialized object and see each other's edits.
     */
    private SpreadManager currentManager;

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Arrays.asList("scenario", "year", "period", "currency"), SingleF7TypeEnum.LEAF, map);
        map.put("entity", SingleF7TypeEnum.COMMON);
        initSingleMemberF7(map);
        cacheService = new IntrReportCacheService(this.getPageCache());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Arrays.asList("scenario", "year", "period", "currency").forEach(item -> {
            BasedataEdit control = this.getControl(item);
            control.addBeforeF7SelectListener(this);
        });
        //tab页签点击事件
        Tab reporttab = this.getControl(REPORT_TAB);
        // The tab control is looked up by key and skipped when the form has none.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        initSpreadListener();
    }

    /**
     * Guards each batch of cell edits from the client before it is applied. A read-only or locked
     * tab cancels the event. Otherwise each posted cell is checked against its field: numbers,
     * enums, dates, long text and F7 members are normalized or reverted. Entries the server
     * rewrote are written to the client and the cached model and dropped from the posted list, so
     * only untouched entries stay in it.
     */
    public void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, (e) -> {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            if (tab.isReadOnly() || tab.isLock()) {
                e.setCancel(true);
                return;
            }
            setModified(true);
            // The tab's stored spread manager still holds the values from the last load or save,
            // so it is the source for reverting a rejected cell; the page-cached model already
            // holds the new input.
            Sheet oldSheet = getEffectiveSheet(tab.getSpreadManager());//原来的模型数据
            SpreadManager spreadModel = getSpreadModel();
            Sheet newSheet = getEffectiveSheet(spreadModel);
            int maxRowCount = getMaxRowCount(newSheet);

            List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getParam()).getValues();
            // Runs before the empty check, so the subclass sees every edit batch, even one with no
            // values.
            extendRowStyle(tab, newSheet, values);
            if (CollectionUtils.isEmpty(values)) {
                return;
            }
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
            invoker.setBatch(true);
            Iterator<LinkedHashMap<String, Object>> iterator = values.iterator();
            // Becomes true only when at least one cell was rewritten on the server side, which is
            // the only case that needs the cached model written again.
            boolean needToCacheModel = Boolean.FALSE;
            while (iterator.hasNext()) {
                LinkedHashMap<String, Object> value = iterator.next();
                int row = Integer.parseInt(value.get("r").toString());
                // Non-cls sheets ignore rows below getMaxRowCount; cls sheets accept edits on any
                // row.
                if (!isClsReport() && row > maxRowCount) {
                    continue;
                }
                int col = Integer.parseInt(value.get("c").toString());
                Object cellValue = value.get("v");
                // Columns that are not mapped to a field, such as labels outside the data header,
                // are left as the user typed them.
                if (!tab.getFieldIndexMap().containsValue(col)) {

                    continue;
                }
                Cell newCell = newSheet.getCell(row, col);
                // Clearing a cell drops its number and name, so getCellValue falls back to the
                // empty display value; the entry stays in the posted list.
                if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                    newCell.removeUserObject("number");
                    newCell.removeUserObject("name");
                    continue;
                }
                Cell oldCell = oldSheet.getCell(row, col);
                Object oldValue = oldCell.getValue();
                IntrField field = tab.getField(col);
                // Returns from the whole handler at the first unmapped field, before startToInvoke
                // and before the model is cached.
                if (field == null) {

                    getView().showTipNotification(ResManager.loadKDString("表头没有找到字段信息，请重置整表后，重新填报。", "AbstractIntrReportPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                IntrDimDisplayModeEnum dimDisplayMode = tab.getDisplayMode(field.getNumber());

                // Non-F7 fields fall into four groups: digital types, enums, dates and free text;
                // each group ends with continue.
                if (!"F7".equals(field.getShowType())) {
                    if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                        // Numbers are checked with whitespace removed. "1 234.5" becomes "1234.5",
                        // is valid, differs from the input and is written back. "abc" is not
                        // creatable and reverts to the old value. "12" is unchanged and its entry
                        // is kept.
                        String tempValue = StringUtils.deleteWhitespace(cellValue.toString());
                        if (!NumberUtils.isCreatable(tempValue)) {
                            invoker.updataValue(row, col, oldValue);
                            newCell.setValue(oldValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;
                            continue;
                        } else if (!cellValue.toString().equals(tempValue)) {
                            invoker.updataValue(row, col, tempValue);
                            newCell.setValue(tempValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;
                            continue;
                        }
                        continue;
                    } else if (DataTypeEnum.ENUMTP.getOIndex().equals(field.getDataType())) {
                        // Allowed enum values come from the tab's own enum scope when it has one;
                        // the field's enum list is used only when the tab scope is empty.
                        List<Object> enumScopes = new ArrayList<>(16);
                        if (tab.getEnums(field.getNumber()) != null) {
                            enumScopes.addAll(tab.getEnums(field.getNumber()));
                        }
                        if (enumScopes.isEmpty()) {
                            enumScopes.addAll(field.getEunmList());
                        }
                        // Values are matched as text; an entry outside the allowed values reverts
                        // to the old cell value.
                        if (enumScopes.stream().noneMatch(item -> cellValue.toString().equals(item.toString()))) {
                            invoker.updataValue(row, col, oldValue);
                            newCell.setValue(oldValue);
                            iterator.remove();
                            needToCacheModel = Boolean.TRUE;
                        }
                        continue;
                    } else if (DataTypeEnum.DATETP.getOIndex().equals(field.getDataType())) {
                        // Each date is rewritten through getOADateStr, with the old cell text (or
                        // an empty string) as the second argument, and the entry is always
                        // removed.
                        String dateStr = cellValue.toString();
                        dateStr = DateTimeUtils.getOADateStr(dateStr, Objects.isNull(oldValue) ? "" : oldValue.toString());
                        invoker.updataValue(row, col, dateStr);
                        newCell.setValue(dateStr);
                        iterator.remove();
                        needToCacheModel = Boolean.TRUE;
                        continue;
                    }
                    //文本输入框超过200字符需要截断
                    if (cellValue.toString().length() > 200) {
                        String subValue = StringUtils.substring(cellValue.toString(), 0, 200);
                        invoker.updataValue(row, col, subValue);
                        newCell.setValue(subValue);
                        iterator.remove();
                        needToCacheModel = Boolean.TRUE;
                    }
                    continue;
                }

                // For F7 fields only the part before the first "|" is looked up, so "1001|Cash"
                // searches the field's dimension for member number "1001".
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getDimNumber(field.getNumber()), cellValue.toString().split("\\|")[0]);
                // An unknown member reverts the cell to its old value but leaves the new cell's
                // number and name user objects as they were.
                if (IDNumberTreeNode.NotFoundTreeNode == node) {
                    invoker.updataValue(row, col, oldValue);
                    newCell.setValue(oldValue);
                } else {
                    // A found member is shown in the tab's display mode for that field, and its
                    // number and name are kept on the cell for getCellValue and saving.
                    String displayValue = IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), dimDisplayMode);
                    invoker.updataValue(row, col, displayValue);
                    newCell.setValue(displayValue);
                    newCell.setUserObject("number", node.getNumber());
                    newCell.setUserObject("name", node.getName());
                }
                needToCacheModel = Boolean.TRUE;
                iterator.remove();
            }
            // The batched updates collected above are sent through startToInvoke before the model
            // is cached.
            invoker.startToInvoke();
            if (needToCacheModel) {
                cacheSpreadModel(spreadModel);
            }
        });
        initSubSpreadListener();
    }

    /**
     * Subclass hook that may restyle rows touched by the posted values; it is called before the
     * values are filtered.
     */
    protected abstract void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet, List<LinkedHashMap<String, Object>> values);

    /**
     * Subclass hook for registering its own spread event handlers, called at the end of
     * initSpreadListener.
     */
    protected abstract void initSubSpreadListener();

    /**
     * Last data row index used as the upper bound for edits, selections, fixed-value filling and
     * unlocking.
     */
    protected abstract int getMaxRowCount(Sheet newSheet);

    @Override
    public void doubleClickLockedCell(int row, int col) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tab.isReadOnly()) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "IntrMultiTabReportFillInPlugin_22", "fi-bcm-formplugin", new Object[0]));
        } else if (tab.isLock()) {
            getView().showTipNotification(ResManager.loadKDString("底稿已其他用户被锁定，只能查看。", "IntrMultiTabReportFillInPlugin_28", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (PERIOD_CHECK_BTNS.contains(evt.getItemKey())) {
            checkOrgPeriodOpen();
        }
        switch (evt.getItemKey()) {
            // Refresh with unsaved changes asks first; the FRESH_TAB answer either saves or
            // discards and reloads.
            case "btn_fresh":
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), FRESH_TAB);
                } else {
                    loadSheetData();
                }
                break;
            case "btn_save":
                // Fixed dimension values are filled before the client JSON is requested, so the
                // saved sheet includes them. The SAVE_ACTION flag is read later in
                // afterSaveAction, once the client answers through actionSaveSpreadJson.
                getView().showLoading(new LocaleString(ResManager.loadKDString("数据保存中，请稍后...", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin", new Object[0])));
                autoFillFixValue();
                invokeSaveSpreadJsonEvent();
                this.getPageCache().put(SAVE_ACTION, "true");
                //callback event actionSaveSpreadJson
                break;
            case "btn_complete":

                // Completing needs a saved, valid report: unsaved changes, failed validateData or
                // a missing report id each stop here with a tip.
                Long reportId = getReportTabInfoManager().getCurrSelectReportTabInfo().getReportId();
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (!validateData()) {
                    return;
                }
                if (reportId == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                updateReportStatus(IntrReportStatusEnum.COMPLETE.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin", new Object[0]),
                        getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("完成编制", "IntrMultiTabReportFillInPlugin_9", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_cancel":
                // Cancel, commit and send-back only change the stored status through
                // updateReportStatus, then notify and log under the matching action name.
                updateReportStatus(IntrReportStatusEnum.EDITING.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin", new Object[0]),
                        getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("取消编制完成", "IntrMultiTabReportFillInPlugin_10", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_commit":
                updateReportStatus(IntrReportStatusEnum.REPORTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin", new Object[0])
                        , getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("上报", "IntrMultiTabReportFillInPlugin_11", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_back":
                updateReportStatus(IntrReportStatusEnum.REJECTED.value);
                getView().showSuccessNotification(ResManager.loadKDString("操作成功，底稿所生成的分录已被同步打回并删除。", "IntrMultiTabReportFillInPlugin_17", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin", new Object[0]),
                        getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("打回", "IntrMultiTabReportFillInPlugin_12", "fi-bcm-formplugin", new Object[0])));
                break;
            case "btn_quit":
                if (isModified()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), QUIT_VIEW);
                } else {
                    getView().close();
                }
                break;
            case "btn_convert":
                // Currency conversion runs on saved data, so unsaved edits block it.
                if (isModified()) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "IntrMultiTabReportFillInPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                convertCurrency();
                break;
            case "btn_genadjust":
                showAdjustProcessView();
                break;
            case "btn_reset":
                //底稿单据为已报状态的不允许执行重置
                if (IntrReportStatusEnum.REPORTED.value.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getStatus())) {
                    getView().showTipNotification(ResManager.loadKDString("请打回底稿生成的分录后再执行整表重置。", "IntrMultiTabReportFillInPlugin_24", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                showConfirm(ResManager.loadKDString("确认是否清空底稿数据且将底稿编制状态重置为未编制？", "IntrMultiTabReportFillInPlugin_23", "fi-bcm-formplugin", new Object[0]), RESET_TABLE);
                break;
            case "btn_linkadjust":
                linkAdjust();
                break;
            case "btn_linkhistory":
                linkHistory();
                break;
            default:
                break;
        }
    }

    /**
     * 联查历史分录
     */
    public void linkHistory() {
        // Collects the unique-field values of every valid selected row and opens the history page
        // in a new main tab with those rows and the field list serialized as parameters.
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        List<List<Cell>> rows = getSelectedRows(tab, sheet);
        if (CollectionUtils.isEmpty(rows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的数据行。", "AbstractIntrReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // History lookup is only allowed for a DC currency as defined by isDCCurrency; any other
        // currency stops with a tip.
        if (!isDCCurrency(tab)) {
            getView().showTipNotification(ResManager.loadKDString("折算币不可以联查历史，联查失败。", "AbstractIntrReportPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<IntrField> uniqueFields = tab.getFileds().stream().filter(IntrField::isUnique).collect(Collectors.toList());
        List<Map<String, Object>> queryData = new ArrayList<>(16);
        for (List<Cell> row : rows) {
            Map<String, Object> item = new HashMap<>(16);
            for (IntrField field : uniqueFields) {
                // getCellValue prefers the stored member number over the displayed text, so F7
                // columns contribute member numbers.
                Object cellValue = getCellValue(row.get(tab.getColIndex(field.getNumber())));
                if (Objects.equals(DataTypeEnum.DATETP.getOIndex(), field.getDataType())) {
                    if (cellValue != null) {
                        try {
                            // A date that fails to parse is logged and kept as its original text.
                            cellValue = DateTimeUtils.parseStrDate(cellValue.toString());
                        } catch (ParseException e) {
                            log.error("日期转换错误，value=" + cellValue, e);
                        }
                    }
                } else {
                    // A missing non-date value is sent as a single space, or as BigDecimal zero
                    // for digital types, so every unique field has an entry in the row map.
                    if (cellValue == null) {
                        cellValue = " ";
                        if (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                            cellValue = BigDecimal.ZERO.stripTrailingZeros();
                        }
                    }
                }
                item.put(field.getBoundField(), cellValue);
            }
            queryData.add(item);
        }
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("bcm_intrhistory");
        fsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
        fsp.setCustomParam("entity", tab.getEntityId());
        fsp.setCustomParam("scenario", sceneDy.getLong("id"));
        // Year and period fall back to 0 when the header is empty; scenario is read without such a
        // fallback.
        fsp.setCustomParam("year", yearDy == null ? 0L : yearDy.getLong("id"));
        fsp.setCustomParam("period", periodDy == null ? 0L : periodDy.getLong("id"));
        fsp.setCustomParam("currency", tab.getEntityCurrencyId());
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(this.getModelId(), tab.getTemplateId());
        // The data model passed on is the template's merge node number, read for the tab's
        // template.
        fsp.setCustomParam("datamodel", template.getString("mergenode.number"));
        fsp.setCustomParam("queryData", toByteSerialized(queryData));
        fsp.setCustomParam("fields", toByteSerialized(tab.getFileds()));
        this.getView().showForm(fsp);
    }

    /**
     * Returns the sheet rows covered by the spread selection, keeping a row only when it lies from
     * the tab's start row to getMaxRowCount inclusive and its seller org column is not blank.
     * Multi-range selections are walked one by one, so a selection at row 3 with rowCount 2 checks
     * rows 3 and 4. Without selections, the A1-style range position is used, and an empty position
     * gives an empty list.
     */
    private List<List<Cell>> getSelectedRows(IntrReportTabInfo tab, Sheet sheet) {
        List<List<Cell>> result = new ArrayList<>(16);
        SpreadSelector selector = getSpreadSelector();
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        int maxRowCount = getMaxRowCount(sheet);
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; i++) {
                    int rowIndex = row + i;
                    List<Cell> rowData = sheet.getRow(rowIndex);
                    Object value = rowData.get(sellIndex).getValue();
                    if (rowIndex >= tab.getStartPoint().p1 && value != null && !kd.bos.util.StringUtils.isBlank(value.toString()) && rowIndex <= maxRowCount) {
                        result.add(rowData);
                    }
                }
            }
        } else {
            String rangePosition = selector.getRangePosition();
            // No selections and no range position means nothing is selected, so the empty list is
            // returned.
            if (kd.bos.util.StringUtils.isEmpty(rangePosition)) {
                return result;
            }
            RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
            for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                List<Cell> rowData = sheet.getRow(i);
                Object value = rowData.get(sellIndex).getValue();
                if (i >= tab.getStartPoint().p1 && value != null && !kd.bos.util.StringUtils.isBlank(value.toString()) && i <= maxRowCount) {
                    result.add(rowData);
                }
            }
        }
        return result;
    }

    /**
     * Fills every empty cell in a fixed-value dimension column with that dimension's single fixed
     * value, but only on rows whose seller org column is filled. The rows run from the start row
     * up to but not including getMaxRowCount. The value comes from the first enum entry when the
     * scope has enums, otherwise from the first member id in the scope.
     */
    protected void autoFillFixValue() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<Map.Entry<String, IntrTplDimScope>> fixScope = tab.getDimScopeMap().entrySet().stream().
                filter((e) -> e.getValue().isFix()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(fixScope)) {
            return;
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        SpreadManager spreadModel = getSpreadModel();
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        for (Map.Entry<String, IntrTplDimScope> kv : fixScope) {
            IDNumberTreeNode node = IDNumberTreeNode.NotFoundTreeNode;
            if (kv.getValue().getEnumList() != null && !kv.getValue().getEnumList().isEmpty()) {
                Object enumValue = kv.getValue().getEnumList().get(0);
                if (enumValue != null) {
                    // An enum value is wrapped in a display-only node with id 1 whose number and
                    // name are both the enum text, so it passes the id check below.
                    node = new IDNumberTreeNode(1L, enumValue.toString(), "0", 1, 1, null, StorageTypeEnum.DEFAULT, true, null, 0L, enumValue.toString());//仅展示
                }
            } else {
                // Member ids come from the scope's id set, and the first one the iterator yields
                // is used.
                Long fixValueId = kv.getValue().getMemberIds().iterator().next();
                String entityNumber = MemberReader.getEntityNumberByDim(MemberReader.findModelNumberById(getModelId()), IntrReportHelper.getDimNumber(kv.getKey()));
                node = MemberReader.findMemberById(getModelId(), entityNumber, fixValueId);
            }
            // A member that is no longer found comes back with id -1 and is skipped, leaving those
            // cells empty.
            if (node.getId() == -1L) {//如果固定值被删除了，就无视了
                continue;
            }
            Sheet sheet = getEffectiveSheet(spreadModel);
            for (int i = tab.getStartPoint().p1; i < getMaxRowCount(sheet); i++) {
                if (!sheet.getCell(i, sellIndex).isNullValue()) {
                    int colIndex = tab.getColIndex(kv.getKey());
                    Cell cell = sheet.getCell(i, colIndex);
                    if (cell.isNullValue()) {
                        String cellValue = IntrReportHelper.getDisplayName(node.getNumber(), node.getName(), tab.getDisplayMode(kv.getKey()));
                        cell.setValue(cellValue);
                        cell.setUserObject("number", node.getNumber());
                        cell.setUserObject("name", node.getName());
                        invoker.updataValue(i, colIndex, cellValue);
                    }
                }
            }
        }
        // The model is cached before the client updates are sent, so a following save in this
        // request reads the filled values.
        cacheSpreadModel(spreadModel);
        invoker.startToInvoke();
    }

    /**
     * 联查上游调整分录
     */
    public void linkAdjust() {
        // After the permission check, the selected cell must be in the data area of a reported
        // working paper. The row's data record is then matched to adjustment entries through the
        // link mapping table, and those entries open in a list page. If that list page is already
        // open, it is activated instead of opened again.
        super.checkPerm("btn_linkadjust", this.getView().getEntityId());
        SpreadSelector selector = getSpreadSelector();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (!IntrReportStatusEnum.REPORTED.value.equals(tab.getStatus())) {
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet(tab.getSpreadManager());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // The cell must be at or below the start row, at or right of the start column, and not
        // empty.
        if (rowNumber < tab.getStartPoint().p1 || colNumber < tab.getStartPoint().p2 || selectCell.getValue() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        // Finds the stored record that matches this row's cell values under the current header
        // conditions; its id is the link id in the mapping table.
        DynamicObject dynamicObject = QueryIntrDataHelper.queryRowDataByCellValue(getIntrParam(tab), row, tab.getFieldIndexMap());
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.INTER_TRADE_EXTDATA.getBizType()), new QFilter("linkid", "in", dynamicObject.getLong("id"))});
        if (mappings.size() > 0) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            List<Long> idList = mappings.stream().map((e) -> e.getLong("elim.id")).collect(Collectors.toList());
            IFormView mainPageView = getView().getMainView();
            IFormView parentView;
            // Walks up the parent views until the app home view or the top, so the list opens as a
            // tab of that home page when one exists.
            for (parentView = getView().getParentView(); (null != parentView) && !parentView.getEntityId().equals("bcm_apphome"); parentView = parentView.getParentView()) {
            }
            FormShowParameter parameter;
            Collections.sort(idList);
            // The page id comes from the hash of the linked entry ids joined in query order, so
            // the same set of entries in the same order reuses one page.
            String menuPageID = String.format("innertrade_to_rptadjust_%s", String.join("_", mappings.stream().map(e -> e.getString("elim.id")).collect(Collectors.toList())).hashCode());
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                parameter = new FormShowParameter();
                parameter.setPageId(menuPageID);
                parameter.setCustomParam("enterType", "intrView");
                parameter.setCustomParam("selectedOrgid", tab.getEntityId());
                parameter.setCustomParam("modelId", tab.getModelId());
                parameter.setCustomParam("scenarioId", tab.getScenarioId());
                parameter.setCustomParam("yearId", tab.getYearId());
                parameter.setCustomParam("perioId", tab.getPeriodId());
                parameter.setCustomParam("adjustIds", idList);
                parameter.setFormId("bcm_rptadjust_list");

                parameter.setCaption(String.format(ResManager.loadKDString("联查：%s", "IntrMultiTabReportFillInPlugin_34", "fi-bcm-formplugin", new Object[0]), MemberReader.findEntityMemberById(modelNumber, tab.getEntityId()).getName()));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // With no app home ancestor the form opens from this view; otherwise it is shown
                // through the home view with its ids as parent.
                if (parentView == null) {
                    getView().showForm(parameter);
                } else {
                    parameter.setParentPageId(parentView.getPageId());
                    parameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(parameter);
                    this.getView().sendFormAction(parentView);
                }
            }


            writeLog(ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0])));

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未匹配到对应的分录数据，联查失败。", "IntrMultiTabReportFillInPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 联查报表
     */
    public void linkReport() {
        // Opens the report that belongs to the selected cell. The side of the selected column
        // decides the source: a buyer-side field uses the template's purchaser model with entity
        // and internal company swapped, and a seller-side field uses the seller model as is. Any
        // other column ends with a tip. Unsaved changes must be saved first.
        super.checkPerm("btn_linkreport", this.getView().getEntityId());
        if (isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行联查。", "IntrMultiTabReportFillInPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        SpreadSelector selector = getSpreadSelector();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowNumber = selector.getStartRow();
        int colNumber = selector.getStartCol();
        Sheet sheet = getEffectiveSheet(tab.getSpreadManager());
        Cell selectCell = sheet.getCell(rowNumber, colNumber);
        // Unlike linkAdjust, the cell must lie in a column mapped to a field, not only right of
        // the start column.
        if (rowNumber < tab.getStartPoint().p1 || !tab.getFieldIndexMap().containsValue(colNumber) || selectCell.getValue() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据区域内有效的单元格再联查。", "IntrMultiTabReportFillInPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Cell> row = sheet.getRow(rowNumber, true);
        QFilter qFilter = new QFilter("model", "=", tab.getModelId());
        qFilter.and("id", "=", tab.getTemplateId());
        DynamicObject intrTemplate = QueryServiceHelper.queryOne("bcm_papertemplate", "id,seller.id,purchaser.id,mergenode.id", new QFilter[]{qFilter});
        if (intrTemplate == null) {
            return;
        }
        long extModelId = 0L;
        String entityNum = "";
        String icNum = "";
        Optional<Map.Entry<String, Integer>> head = tab.getFieldIndexMap().entrySet().stream().filter((e) -> e.getValue().equals(selectCell.getCol())).findFirst();
        if (!head.isPresent()) {
            return;
        }
        Cell entityCell = row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER));
        Cell icCell = row.get(tab.getColIndex(IntrConstant.FIELD_IC_NUMBER));
        Cell typeCell = row.get(tab.getColIndex("INTR_001"));
        List<IntrField> buyerFields = QueryIntrDataHelper.queryBuyerFields(tab.getTemplateId());
        List<IntrField> sellerFields = QueryIntrDataHelper.querySellerFields(tab.getTemplateId());
        if (buyerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("purchaser.id");//联查的外部模型的id（采方的交易）
            // Buyer side: the row's internal company becomes the Entity and the row's org becomes
            // the InternalCompany, so a row with org A01 and partner B02 looks up B02's report
            // against A01.
            entityNum = (String) icCell.getUserObject("number");
            icNum = (String) entityCell.getUserObject("number");
        } else if (sellerFields.stream().anyMatch(e -> Objects.equals(e.getNumber(), head.get().getKey()))) {
            extModelId = intrTemplate.getLong("seller.id");//外部模型是销方的交易
            entityNum = (String) entityCell.getUserObject("number");
            icNum = (String) icCell.getUserObject("number");
        }
        if (extModelId != 0L) {
            String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
            Map<String, String> param = new HashMap<>(16);
            param.put("Entity", entityNum);
            param.put("InternalCompany", icNum);
            param.put("Scenario", MemberReader.findScenaMemberById(modelNumber, tab.getScenarioId()).getNumber());
            param.put("Year", MemberReader.findFyMemberById(modelNumber, tab.getYearId()).getNumber());
            param.put("Period", MemberReader.findPeriodMemberById(modelNumber, tab.getPeriodId()).getNumber());

            // Currency is the entity's own currency for the tab's year and period; the helper
            // throws when none is found.
            DynamicObject currencyOrg = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(
                    MemberReader.findEntityMemberByNum(modelNumber, entityNum).getId(), tab.getYearId(), tab.getPeriodId());
            param.put("Currency", currencyOrg.getString("number"));
            // The type column INTR_001 is passed by its displayed value, not a member number.
            param.put("INTR_001", (String) typeCell.getValue());

            Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(tab.getModelId(), param, extModelId);
            // A null link parameter means no report matched these dimension numbers.
            if (linkParam == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前单元格未找到匹配的报表，联查失败。", "IntrMultiTabReportFillInPlugin_43", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            new FormulaLinkShowForm(this.getView(), linkParam, true).showForm();
            writeLog(ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0])));

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所选单元格的成员不是报表项目成员，无法联查到报表。", "IntrMultiTabReportFillInPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Runs only when model parameter CM012 is on: it asks for the open status of the header's
     * entity, scenario, year and period, and throws a business exception naming the entity when
     * the first flag of the result is false. With CM012 off, nothing is checked.
     */
    private void checkOrgPeriodOpen() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        boolean periodManage = ConfigServiceHelper.getBoolParam(model.getLong("id"), "CM012");
        if (periodManage) {
            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model.getLong("id"), entity.getString("number"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"));
            if (!periodStatusPair.p1) {
                throw new KDBizException(String.format(ResManager.loadKDString("\"%s\"没有打开数据期间，操作失败。", "IntrMultiTabReportFillInPlugin_16", "fi-bcm-formplugin", new Object[0]), entity.getString("name")));
            }
        }
    }

    /**
     * Opens the adjustment process picker as a modal; its returned id list arrives in
     * closedCallBack under "generate_adjust".
     */
    private void showAdjustProcessView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intradjustprocess");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (null != getView().getParentView()) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCaption(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin", new Object[0]));
        param.setCustomParam("KEY_MODEL_ID", this.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "generate_adjust");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Generates adjustment entries from the saved report's own dimension ids, so it needs a saved
     * report id. A result code of "0" shows the message as success; anything else shows it as an
     * error, and the message is logged either way.
     */
    private void generateAdjust(List<Long> processIds) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        String selectFields = "id,reportstatus,currency.id,completer,completetime,commitor,committime,firstcommittime,committimes,sendbacker,sendbacktime,sendbacktimes,creator,createtime,modifier,modifytime,model.id,papertemplate.id,entity.id,scenario.id,year.id,period.id,currency.id";
        DynamicObject report = BusinessDataServiceHelper.loadSingle(tab.getReportId(), "bcm_intrreportentity", selectFields);

        Map<String, String> result = AdjustRecordHelper.generateAdjustInfo(report.getLong("model.id"), report.getLong("papertemplate.id"), report.getLong("scenario.id"), report.getLong("year.id"), report.getLong("period.id"), report.getLong("currency.id"), report.getLong("entity.id"), processIds);
        if ("0".equals(result.get("code"))) {
            getView().showSuccessNotification(result.get("message"));
        } else {
            getView().showErrorNotification(result.get("message"));
        }
        writeLog(ResManager.loadKDString("生成分录", "IntrReportListPlugin_16", "fi-bcm-formplugin", new Object[0])
                , getLogDescriptionMsg(tab, result.get("message")));
    }

    /**
     * Opens the conversion dialog with the tab's dimension ids; the confirmed ReportConvertParam
     * comes back under "convert_confirm".
     */
    protected void convertCurrency() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentFormId(getView().getEntityId());
        formShowParameter.setParentPageId(getView().getPageId());

        formShowParameter.setCustomParam("KEY_MODEL_ID", tab.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", tab.getScenarioId());
        formShowParameter.setCustomParam("bcm_fymembertree", tab.getYearId());
        formShowParameter.setCustomParam("bcm_periodmembertree", tab.getPeriodId());
        formShowParameter.setCustomParam("bcm_entitymembertree", tab.getEntityId());

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("convert_confirm".equals(actionId) && data != null) {
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            IntrMergeParam imp = getIntrParam(tab);
            ReportConvertParam param = (ReportConvertParam) data;
            List<Pair<Long, String>> cvtPaths = param.getCvtPath();
            // The conversion path is adjusted for the entity, year and period. A two-step path
            // whose steps carry the same code, such as (1,"CNY") and (2,"CNY"), means there is
            // nothing to convert.
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, imp.getEntity().p1, imp.getYear().p1, imp.getPeriod().p1);
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                return;
            }
            try {
                // Converts stored data from the first path step to the second. Any exception
                // becomes an error tip with its message and a failure log entry, and is not
                // rethrown.
                ExtConvertServiceHelper.convertIntrMergeData(cvtPaths.get(0), cvtPaths.get(1), imp);
                getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractIntrReportPlugin_16", "fi-bcm-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("内部交易底稿折算", "IntrMultiTabReportFillInPlugin_20", "fi-bcm-formplugin", new Object[0])
                        , getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("折算", "IntrMultiTabReportFillInPlugin_21", "fi-bcm-formplugin", new Object[0])));
            } catch (Exception e) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("折算失败：%s", "AbstractIntrReportPlugin_14", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
                writeLog(ResManager.loadKDString("内部交易底稿折算", "IntrMultiTabReportFillInPlugin_20", "fi-bcm-formplugin", new Object[0])
                        , getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("折算", "IntrMultiTabReportFillInPlugin_21", "fi-bcm-formplugin", new Object[0]), false));
            }
        }

        if ("generate_adjust".equals(actionId) && data != null) {
            generateAdjust((List<Long>) data);
        }
        if ("cellF7".equals(actionId) && data instanceof ListSelectedRowCollection) {
            setModified(true);
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) data;
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
            invoker.setBatch(Boolean.TRUE);
            SpreadManager spreadModel = getSpreadModel();
            int row = getF7SelectRow();
            int col = getF7SelectCol();
            int maxRowCount = getMaxRowCount(getEffectiveSheet(spreadModel));
            // Several picked members fill downwards from the clicked cell but stop at
            // getMaxRowCount: 5 picks clicked at row 18 with a limit of 20 fill rows 18 and 19
            // only.
            int maxEffectRow = Math.min(selectedRows.size(), maxRowCount - row);//可填区域确保不会超过maxrowcount
            //更新时，将number与name放入cell的userobj里面
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            IntrField field = tab.getField(col);
            // The field is taken from the clicked column, so every filled row uses that column's
            // display mode.
            IntrDimDisplayModeEnum dimDisplayMode = tab.getDisplayMode(field.getNumber());
            for (int i = 0; i < maxEffectRow; i++) {
                ListSelectedRow listSelectedRow = selectedRows.get(i);
                Cell cell = getEffectiveSheet(spreadModel).getCell(row + i, col);
                cell.setUserObject("number", listSelectedRow.getNumber());
                cell.setUserObject("name", listSelectedRow.getName());
                String cellValue = IntrReportHelper.getDisplayName(listSelectedRow.getNumber(), listSelectedRow.getName(), dimDisplayMode);
                cell.setValue(cellValue);
                invoker.updataValue(row + i, col, cellValue);
            }
            invoker.startToInvoke();
            cacheSpreadModel(spreadModel);
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (isModified() && getPageCache().get(CONFIRM_CLOSE) == null) {
            e.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), QUIT_VIEW);
        } else {
            getPageCache().remove(CONFIRM_CLOSE);
        }
    }

    /**
     * Stores the new status for the current user, mirrors it in the tab and caches the manager.
     * When the status becomes rejected or editing, the data area is unlocked again: with start row
     * 5 and limit 105, 100 rows from column start are unlocked. Buttons and style are then
     * refreshed.
     */
    private void updateReportStatus(String status) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrReportHelper.updateStatus(RequestContext.get().getCurrUserId(), tab.getReportId(), status);
        tab.setStatus(status);
        cacherReportTabManager();
        if (IntrReportStatusEnum.REJECTED.value.equals(tab.getStatus()) || IntrReportStatusEnum.EDITING.value.equals(tab.getStatus())) {
            Pair<Integer, Integer> startPoint = tab.getStartPoint();
            int rowSize = getMaxRowCount(getEffectiveSheet(this.getSpreadModel())) - startPoint.p1;
            SpreadEasyInvoker sei = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
            sei.unlockCell(startPoint.p1, startPoint.p2, rowSize, tab.getColSize());//打回与取消完成时解除整表的锁定
        }
        updateButtonAndStyle(tab);
    }

    /**
     * Sets button visibility from the report status for a DC currency. Any other currency hides
     * the nine status buttons and locks the table. Read-only or locked tabs disable those buttons
     * and also lock the table. Excel style copy-paste is switched off, then menu items are reset,
     * the subclass applies its style and the menu items are set for the final lock state.
     */
    protected void updateButtonAndStyle(IntrReportTabInfo tab) {
        String status = tab.getStatus();
        boolean lockTable = Boolean.FALSE;
        if (isDCCurrency(tab)) {
            if (IntrReportStatusEnum.EDITING.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btn_cancel", "btn_commit", "btn_back", "btn_genadjust"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_save", "btn_complete", "btn_caculate", "btn_reset", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice"});
            }
            // Complete and reported states lock the table; editing and rejected states leave it
            // editable.
            if (IntrReportStatusEnum.COMPLETE.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_complete", "btn_back", "btn_genadjust", "btn_caculate", "btn_reset"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_cancel", "btn_commit", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice"});
                lockTable = Boolean.TRUE;
            }
            if (IntrReportStatusEnum.REPORTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btn_save", "btn_complete", "btn_cancel", "btn_commit", "btn_caculate", "btn_reset"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_back", "btn_genadjust", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice"});
                lockTable = Boolean.TRUE;
            }
            if (IntrReportStatusEnum.REJECTED.value.equals(status)) {
                getView().setVisible(Boolean.FALSE, new String[]{"btn_back", "btn_genadjust", "btn_cancel", "btn_commit"});
                getView().setVisible(Boolean.TRUE, new String[]{"btn_save", "btn_complete", "btn_caculate", "btn_reset", "btn_convert", "btn_linkreport", "btn_linkadjust", "btn_smartnotice"});
            }
        } else {
            lockTable = Boolean.TRUE;
            // For a non-DC currency the status checks above are skipped entirely, so these buttons
            // are hidden whatever the status.
            for (String btn : READONLY_CHECK_BTNS) {
                this.getView().setVisible(Boolean.FALSE, new String[]{btn});
            }
        }
        if (tab.isReadOnly() || tab.isLock()) {
            for (String btn : READONLY_CHECK_BTNS) {
                this.getView().setEnable(Boolean.FALSE, new String[]{btn});
            }
            lockTable = Boolean.TRUE;
        } else {
            for (String btn : READONLY_CHECK_BTNS) {
                this.getView().setEnable(Boolean.TRUE, new String[]{btn});
            }
        }
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), Boolean.valueOf(false)));
        handleMenuItem(false);
        updateStyle(lockTable);
        handleMenuItem(lockTable);
    }

    protected abstract void updateStyle(boolean lockTable);

    protected abstract void handleMenuItem(boolean lockTable);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(Boolean.FALSE, new String[]{"hidepanel"});
        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
        if (kd.bos.util.StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        IntrReportPostmanByTemplate postman = (IntrReportPostmanByTemplate) deSerializedBytes(postmanSerial);
        this.getModel().setValue("model", postman.getModelPK());
        registSpreadShortcutKey();
        hideSpreadToolbar();
        initReportTabEnv(postman);
    }

    /**
     * Locks the listed toolbar items (row and column insert and delete, lock, clear, format,
     * merge, validation) in one batched client call.
     */
    private void hideSpreadToolbar() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        invoker.lockAllToolbarItems(true, SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
                SpreadProperties.ToolbarItemNamesEnum.LockCells, SpreadProperties.ToolbarItemNamesEnum.ClearCells,
                SpreadProperties.ToolbarItemNamesEnum.CellFormat, SpreadProperties.ToolbarItemNamesEnum.MergeCells,
                SpreadProperties.ToolbarItemNamesEnum.DataValidation);
        invoker.startToInvoke();
    }

    /**
     * Maps two key shortcuts to the releaseLock and displayInfo methods of this plugin.
     */
    private void registSpreadShortcutKey() {
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(),
                "releaseLock", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(),
                "displayInfo", "U", true, true, true);
    }

    /**
     * Releases the current tab's mutex even if this page does not record holding it, and drops the
     * cached lock state; the tab's lock flag itself is not changed here.
     */
    public void releaseLock() {
        releaseOldMutexLock(getReportTabInfoManager().getCurrSelectReportTabInfo(), true);
    }

    /**
     * Opens a modal with the details of the selected row when the row lies in the data area and
     * has a seller org. The row is identified by its unique key joined with commas: cls reports
     * use the template's unique fields, other reports use the buyer unique keys from a merge
     * context built on the header conditions.
     */
    public void displayInfo() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        int rowIndex = this.getSelectorStartRow();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        List<Cell> row = sheet.getRow(rowIndex, true);
        Object value = row.get(tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)).getValue();
        if (rowIndex >= tab.getStartPoint().p1 && rowIndex <= getMaxRowCount(sheet) && value != null && !kd.bos.util.StringUtils.isBlank(value.toString())) {
            IntrMergeParam intrParam = getIntrParam(tab);
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_intrreportinfo");
            param.getOpenStyle().setShowType(ShowType.Modal);
            if (null != getView().getParentView()) {
                param.setRootPageId(getView().getParentView().getPageId());
            }
            // The caption shows the 1-based row number, so sheet row index 9 appears as row 10.
            param.setCaption(String.format(ResManager.loadKDString("底稿信息-第%s行", "AbstractIntrReportPlugin_10", "fi-bcm-formplugin", new Object[0]), rowIndex + 1));
            param.setCustomParam("isClsReport", isClsReport());
            String uniqueKeyStr = "";
            if (isClsReport()) {
                List<IntrField> uniqueFields = tab.getFileds().stream().filter(IntrField::isUnique).collect(Collectors.toList());
                uniqueKeyStr = getUniqueKey(tab, uniqueFields, row, ",");
                param.setCustomParam("uniqueFields", uniqueFields.stream().map((e) -> String.format("%s|%s", e.getNumber(), e.getName())).collect(Collectors.joining(",")));
            } else {
                IntrMergeContext context = new IntrMergeContext(intrParam);
                param.setCustomParam("intrParam", ObjectSerialUtil.toByteSerialized(intrParam));
                uniqueKeyStr = getUniqueKey(tab, context.getBuyerUniqueKeys().stream().map((e) -> context.getBuyerFieldMap().get(e)).collect(Collectors.toList()), row, ",");
            }

            param.setCustomParam("uniqueKey", uniqueKeyStr);
            getView().showForm(param);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的数据行。", "AbstractIntrReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取一行的唯一标识
     */
    protected String getUniqueKey(IntrReportTabInfo tab, List<IntrField> uniqueFields, List<Cell> row) {
        return getUniqueKey(tab, uniqueFields, row, SPLIT_SYMBLE);
    }

    /**
     * Joins the unique-field values of one row. BigDecimal values have trailing zeros stripped, so
     * 12.50 and 12.5 give the same key. An empty numeric value becomes "0" and any other empty
     * value becomes "". For example, fields org and amount with values A01 and null give "A01_0".
     */
    protected String getUniqueKey(IntrReportTabInfo tab, List<IntrField> uniqueFields, List<Cell> row, String joinSymble) {
        List<String> keyList = new ArrayList<>(16);
        for (IntrField intrField : uniqueFields) {
            Object cellValue = getCellValue(row.get(tab.getColIndex(intrField.getNumber())));
            if (cellValue instanceof BigDecimal) {
                cellValue = ((BigDecimal) cellValue).stripTrailingZeros();
            }
            if (cellValue == null && (intrField != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(intrField.getDataType()))) {
                cellValue = BigDecimal.ZERO.stripTrailingZeros();
            }
            keyList.add(cellValue == null ? "" : cellValue.toString());
        }
        return String.join(joinSymble, keyList);
    }

    /**
     * 初始化锁定状态
     *
     * @param tab
     */
    private void initTabLock(IntrReportTabInfo tab) {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            tab.setLock(Boolean.FALSE);
            return;
        }
        String mutexKey = getMutexKey(tab);
        String lockStatus = getPageCache().get(mutexKey);
        if (StringUtils.isBlank(lockStatus)) {
            tab.setLock(!requestMutex(mutexKey));
        } else {
            if (LOSE_LOCK.equals(lockStatus)) {
                tab.setLock(Boolean.TRUE);
            }
            if (HAS_LOCK.equals(lockStatus)) {
                tab.setLock(Boolean.FALSE);
            }
        }

    }

    /**
     * 请求互斥锁定
     *
     * @param mutexKey
     * @return
     */
    private boolean requestMutex(String mutexKey) {
        String opDesc = ResManager.loadKDString("内部交易底稿填报", "IntrMultiTabReportFillInPlugin_26", "fi-bcm-formplugin", new Object[0]);
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_intrreportentity", opDesc);
        if (!mutex) {
            getPageCache().put(mutexKey, LOSE_LOCK);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_intrreportentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看。", "IntrMultiTabReportFillInPlugin_27", "fi-bcm-formplugin", new Object[0])
                        , UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            getPageCache().put(mutexKey, HAS_LOCK);
        }
        return mutex;
    }

    /**
     * 底稿互斥组：组织+模板+场景+年+期间+币别
     *
     * @param tab
     * @return
     */
    private String getMutexKey(IntrReportTabInfo tab) {
        Long currencyId = tab.getCurrencyId();
        String currency = IntrReportHelper.getCurrencyDyn(tab.getModelId(), currencyId).getString("number");
        if ("DC".equals(currency) || "EC".equals(currency)) {
            currencyId = tab.getEntityCurrencyId();
        }
        return encrypt.ecode(String.format("%s_%s_%s_%s_%s_%s", tab.getEntityId()
                , tab.getTemplateId()
                , tab.getScenarioId()
                , tab.getYearId()
                , tab.getPeriodId()
                , currencyId));
    }

    @Override
    public void pageRelease(EventObject e) {
        getReportTabInfoManager().getTabs().forEach(item -> releaseOldMutexLock(item, false));
    }

    /**
     * 释放旧的锁
     *
     * @param tab
     * @param isForceRelease
     */
    private void releaseOldMutexLock(IntrReportTabInfo tab, boolean isForceRelease) {
        String mutexKey = getMutexKey(tab);
        String lockStatus = getPageCache().get(mutexKey);
        if (isForceRelease || HAS_LOCK.equals(lockStatus)) {
            String opDesc = ResManager.loadKDString("内部交易底稿填报", "IntrMultiTabReportFillInPlugin_26", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(mutexKey, "bcm_intrreportentity", opDesc);
        }
        getPageCache().remove(mutexKey);
    }

    /**
     * 底稿页签切换
     *
     * @param evt
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String targetKey = evt.getTabKey();
        if (isModified()) {
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]),
                    String.format("%s,%s", SWITCH_TAB, targetKey));
        } else {
            getReportTabInfoManager().setSelectReportTabInfo(targetKey);
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            enableYearPeriod(tab);
            cacherReportTabManager();
            loadReport();
        }
    }

    /**
     * Copies the selected tab's ids into the header fields between beginInit and endInit, the same
     * pattern propertyChanged uses when it puts an old value back. It then refreshes the view and
     * reloads the sheet.
     */
    private void loadReport() {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        this.getModel().beginInit();
        this.getModel().setValue("entity", irt.getEntityId());
        this.getModel().setValue("scenario", irt.getScenarioId());
        this.getModel().setValue("year", irt.getYearId());
        this.getModel().setValue("period", irt.getPeriodId());
        this.getModel().setValue("currency", irt.getCurrencyId());
        this.getModel().endInit();
        this.getView().updateView();
        //切换页签时重新刷新报表数据
        loadSheetData();
    }

    /**
     * Loads the selected tab into the spread. A tab without cached JSON or model is rebuilt from
     * the saved report, or from the template version valid for its year and period when no report
     * or report data exists. The JSON is pushed to the client, template formulas and config are
     * applied when built from a template, and stored data is queried into the sheet when needed.
     * Finally the client JSON is pulled back without a database save.
     */
    private void loadSheetData() {
        if (!validateCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0])));
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean refreshFromTmpl = Boolean.FALSE;
        boolean isSmartMergeData = Boolean.FALSE;
        Boolean isIntegrate = Boolean.FALSE;
        // A tab that already holds JSON and a spread model skips the database and template lookups
        // and is shown as cached.
        if (kd.bos.util.StringUtils.isEmpty(tab.getSpreadJson()) || tab.getSpreadManager() == null) {
            SpreadManager sm = null;
            String spreadJson = null;
            DynamicObject report = IntrReportHelper.getReportInfo(tab.getModelId(), tab.getTemplateId(), tab.getEntityId(), tab.getScenarioId()
                    , tab.getYearId(), tab.getPeriodId(), tab.getCurrencyId());
            if (report != null) {
                // A saved report without spreadjson or data is rebuilt from the template and
                // marked as merge data, so its stored rows are queried in below.
                if (kd.bos.util.StringUtils.isEmpty(report.getString("spreadjson")) || kd.bos.util.StringUtils.isEmpty(report.getString("data"))) {
                    DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(), tab.getPeriodId(), tab.getTemplateId());
                    tab.changeTemplate(ts.getLong("id"), false);
                    sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
                    IntrTemplateHelper.repairTableRow(sm);//修复模型中“底稿行”单元格格式
                    spreadJson = ts.getString("spreadjson");
                    isSmartMergeData = true;
                    refreshFromTmpl = true;
                } else {
                    sm = JsonSerializerUtil.toSpreadManager(report.getString("data"));
                    // Shows an "update recommended" tip when the template changed after this
                    // report was made; cls reports get the formula-calculation wording.
                    if (checkShowTip(tab, sm, report.getDate("createtime"))) {
                        getView().showTipNotification(tab.isCslReport()
                                ? ResManager.loadKDString("底稿模板已更新，建议整表重置或公式计算以获取最新模板。", "AbstractIntrReportPlugin_20", "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("底稿模板已更新，建议整表重置或生成底稿以获取最新模板。", "AbstractIntrReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
                    }
                    spreadJson = report.getString("spreadjson");
                    // A "#MERGE#" prefix marks JSON saved from merged data: "#MERGE#{...}" is
                    // shown as "{...}" and its rows are queried from storage below.
                    if (spreadJson.startsWith("#MERGE#")) {
                        spreadJson = StringUtils.substring(spreadJson, "#MERGE#".length());
                        isSmartMergeData = true;
                    }
                }
                tab.changeReport(report.getLong("id"), report.getString("reportstatus"));
            } else {
                DynamicObject ts = IntrTemplateHelper.getRightVerionTemplate(tab.getModelId(), tab.getYearId(), tab.getPeriodId(), tab.getTemplateId());
                tab.changeTemplate(ts.getLong("id"), false);
                sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
                IntrTemplateHelper.repairTableRow(sm);//修复模型中“底稿行”单元格格式
                spreadJson = ts.getString("spreadjson");
                // A new DC working paper starts as editing, and isIntegrate records whether stored
                // inner-trade data already exists for the header conditions.
                if (isDCCurrency(tab)) {
                    tab.setStatus(IntrReportStatusEnum.EDITING.value);
                    isIntegrate = QueryIntrDataHelper.isExistIntrData(getIntrParam(tab));
                }
                refreshFromTmpl = true;
            }
            tab.changeRptStyle(spreadJson, sm);
            cacherReportTabManager();
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, tab.getSpreadJson());
        Boolean syncSpreadModel = false;
        // Only a sheet built from a template gets its formulas calculated and its template config
        // applied; a DC sheet then also needs its client JSON synced.
        if (refreshFromTmpl) {
            caculateRptInfoFormula(tab, tab.getSpreadManager());
            updateTemplateConfig(tab, tab.getSpreadManager());
            if (isDCCurrency(tab)) {
                syncSpreadModel = true;
            }
        }
        cacheSpreadModel(tab.getSpreadManager());//cached
        //处理查询的数据内容
        if (!isDCCurrency(tab) || isSmartMergeData || isIntegrate) {
            IntrTable table = QueryIntrDataHelper.queryIntrDataConvertName(getIntrParam(tab));
            // Integrate data may lack row numbers, so they are assigned before the rows are
            // placed.
            if (isIntegrate) {
                initRowNumber(tab, table);
            }
            SpreadManager spreadModel = getSpreadModel();
            if (spreadModel != null) {
                updateSpread(tab, spreadModel, table);
                cacheSpreadModel(spreadModel);
                syncSpreadModel = Boolean.TRUE;
            }
        }
        // NOSAVE makes the save request only copy the client JSON into the tab, skipping the
        // permission check and the database write.
        if (syncSpreadModel) {
            getPageCache().put(NOSAVE, "true");
            invokeSaveSpreadJsonEvent();
        }
        updateButtonAndStyle(tab);
        getView().hideLoading();
    }

    /**
     * Returns true when the report predates the tab's tip date. The report's own date is the first
     * sheet's "intr_show_tip_date" user object, or the report creation time when that is missing;
     * with no tab tip date the answer is false.
     */
    private boolean checkShowTip(IntrReportTabInfo tab, SpreadManager sm, Date createtime) {
        Date reportDate = (Date) sm.getBook().getSheet(0).getUserObject("intr_show_tip_date");
        if (reportDate != null && tab.getShowTipDate() != null) {
            return reportDate.before(tab.getShowTipDate());
        } else if (tab.getShowTipDate() != null && createtime != null) {
            return createtime.before(tab.getShowTipDate());
        }
        return false;
    }

    /**
     * Numbers rows consecutively from the start row (5, 6, 7 for start row 5) and stops at the
     * first row that already has a number, leaving the rest as they are.
     */
    private void initRowNumber(IntrReportTabInfo tab, IntrTable table) {
        for (int i = 0; i < table.getRows().size(); i++) {
            IntrRow row = table.getRows().get(i);
            if (row.getRowNumber() != null) {
                return;
            }
            row.setRowNumber(tab.getStartPoint().p1 + i);
        }
    }

    protected abstract void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager);

    /**
     * Evaluates each cell formula of the first sheet, over its full row and column extent, with
     * the header's model, entity, year, period, scenario and real currency. Each result replaces
     * the cell value, and the client cell gets the value with its formula cleared, so the sheet
     * holds fixed numbers.
     */
    protected void caculateRptInfoFormula(IntrReportTabInfo tab, SpreadManager sm) {
        IntrMergeParam param = getIntrParam(tab);
        Pair<Long, String> realCurrency = IntrReportHelper.getRealCurrencyId(param.getModel().p1, param.getEntity().p1, param.getYear().p1, param.getPeriod().p1, param.getCurrency().p1);
        CalContext calContext = new CalContext(param.getModelNumber(), param.getEntity().p2, param.getYear().p2,
                param.getPeriod().p2, param.getScenario().p2, realCurrency.p2);
        CalculateService calculateService = new CalculateService(calContext);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = getEffectiveSheet(sm);
        for (int i = 0; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (cell.hasFormula()) {
                    Object value = calculateService.singleCalculate(cell.getFormula());
                    cell.setValue(value);
                    invoker.updataValue(i, j, value);
                    invoker.setFormula(i, j, null);
                }
            }
        }
        invoker.startToInvoke();
    }

    /**
     * True when the header currency number is DC or EC, or when its id equals the entity currency
     * of the tab.
     */
    private Boolean isDCCurrency(IntrReportTabInfo tab) {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        return "DC".equals(currency.getString("number")) || "EC".equals(currency.getString("number"))
                || tab.getEntityCurrencyId().equals(currency.getLong("id"));
    }

    /**
     * Shows a merge result in the sheet: formulas are calculated, rows written and the model
     * cached on success, and the message is shown as an error otherwise.
     */
    protected void updateTab(IntrReportTabInfo tab, SpreadManager sm, IntrMergeResult result) {
        if (result.isSuccess()) {
            caculateRptInfoFormula(tab, sm);
            updateSpread(tab, sm, result.getTable());
            cacheSpreadModel(sm);
        } else {
            getView().showErrorNotification(result.getMessage());
        }
    }

    /**
     * Writes a query or merge table into the sheet and the client and marks the tab modified. Cls
     * reports grow the sheet up to the highest row number plus one and place each row at its own
     * row number. Other reports rebuild the data rows on the client and place the table rows one
     * after another from the start row.
     */
    protected void updateSpread(IntrReportTabInfo tab, SpreadManager sm, IntrTable table) {
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        //update sheet
        setModified(true);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        Sheet sheet = getEffectiveSheet(sm);
        List<IntrField> head = table.getHead();
        if (isClsReport()) {
            int totalRow = getMaxRowCount(sheet);
            OptionalInt max = table.getRows().stream().mapToInt(IntrRow::getRowNumber).max();
            if (max.isPresent()) {
                // A highest row number of 40 makes 41 the end row passed to insertRows; an empty
                // table keeps getMaxRowCount.
                totalRow = max.getAsInt() + 1;
            }
            insertRows(sheet, tab.getStartPoint().p1, totalRow);
        } else {
            //先删除数据区域的行，再按数据行数重新插入
            SpreadClientInvoker.invokeBatchDelRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1 + 1, table.getRows().size());
            SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1, table.getRows().size() - 1, true);
            if (tab.getStartPoint().p1 + table.getRows().size() >= IntrConstant.TMP_INIT_ROW_COUNT) {
                SpreadClientInvoker.appendRows(getClientViewProxy(), getSpreadKey(), tab.getStartPoint().p1 + table.getRows().size(), 1);
            }

        }
        for (int i = 0; i < table.getRows().size(); i++) {
            IntrRow row = table.getRows().get(i);
            Map<String, Object> rowData = row.getData();
            int rowInx = startPoint.p1 + i;
            if (isClsReport()) {
                rowInx = row.getRowNumber();
            }
            for (IntrField intrField : head) {
                Object fieldValue = rowData.get(intrField.getNumber());
                int colInx = tab.getColIndex(intrField.getNumber());
                Cell cell = sheet.getCell(rowInx, colInx);
                // Non-cls rows are written over old content, so old number and name user objects
                // are cleared first; cls cells keep theirs.
                if (!isClsReport()) {
                    cell.clearAllUserObject();
                }
                Object cellValue = fieldValue;
                if (fieldValue != null) {
                    // A Pair holds a member number and name, shown in the field's display mode and
                    // kept as user objects. A Date is turned into an OA date string. A null value
                    // leaves the model cell untouched but still sends null to the client.
                    if (fieldValue instanceof Pair) {
                        Pair<Object, Object> pair = (Pair<Object, Object>) fieldValue;
                        cellValue = IntrReportHelper.getDisplayName(pair.p1.toString(), pair.p2.toString(), tab.getDisplayMode(intrField.getNumber()));
                        cell.setValue(cellValue);
                        cell.setUserObject("number", pair.p1);
                        cell.setUserObject("name", pair.p2);
                    } else if (fieldValue instanceof Date) {
                        cellValue = DateTimeUtils.getOADateStr(fieldValue.toString(), fieldValue.toString());
                        cell.setValue(cellValue);
                    } else {
                        cell.setValue(fieldValue);
                    }
                }
                invoker.updataValue(rowInx, colInx, cellValue);
            }
        }
        // The subclass adds its own updates to the same batched invoker before it is sent.
        afterUpdateSpread(tab, table, invoker, sheet, head);
        invoker.startToInvoke();
    }

    /**
     * 设置单元格f7
     *
     * @param arg
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // Writes an F7 fill-back into the cached model and the client. F7 fields are shown in
        // their display mode with number and name stored on the cell; other fields get the picked
        // name as plain text.
        setModified(true);
        int row = arg.getR();
        int col = arg.getC();
        SpreadManager spreadModel = getSpreadModel();
        Cell cell = getEffectiveSheet(spreadModel).getCell(row, col);
        String cellValue = arg.getName();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        if ("F7".equals(field.getShowType())) {
            cellValue = IntrReportHelper.getDisplayName(arg.getNumber(), arg.getName(), tab.getDisplayMode(field.getNumber()));
            cell.setUserObject("number", arg.getNumber());
            cell.setUserObject("name", arg.getName());
        }
        cell.setValue(cellValue);
        cacheSpreadModel(spreadModel);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.updataValue(row, col, cellValue);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // A pending "spreadF7Click" flag means the picker was opened for a spread cell, so its
        // result is routed to closedCallBack as "cellF7" and the flag is consumed. Otherwise, a
        // header lookup with unsaved changes is cancelled and turned into a CHANGE_CONDITION
        // confirm.
        super.beforeF7Select(e);
        if (getPageCache().get("spreadF7Click") != null) {
            e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
            getPageCache().remove("spreadF7Click");
        } else if (isModified() && "getLookUpList".equals(e.getSourceMethod())) {
            e.setCancel(true);
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]), CHANGE_CONDITION);
        }
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        String dimNumber = IntrReportHelper.getDimNumber(field.getNumber());
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number", "=", dimNumber)});
        this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
        ItemClassEdit bsEdit0 = this.getControl("spreadf7");
        SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
        bsEdit.setQFilter(getF7Filter(dimNumber, dimObj.getLong("id"), null, tab.getMemberIds(field.getNumber())));
        bsEdit.addBeforeF7SelectListener(this);
        this.getPageCache().put("spreadF7Click", "true");
        bsEdit.click();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Map<String, Object> data = new HashMap<>(16);
        int col = args.getC();
        int row = args.getR();
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        IntrField field = tab.getField(col);
        if ("F7".equals(field.getShowType())) {
            args.setCountEnd(10);
            String dimNumber = IntrReportHelper.getDimNumber(field.getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("number", "=", dimNumber)});
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), SPREAD_KEY, dimObj.getString("membermodel"), args, getF7Filter(dimNumber, dimObj.getLong("id"), args.getValue(), tab.getMemberIds(field.getNumber())));
        } else {
            if (CollectionUtils.isNotEmpty(field.getEunmList())) {
                List<Object> enumScopes = new ArrayList<>(16);
                if (tab.getEnums(field.getNumber()) != null) {
                    enumScopes.addAll(tab.getEnums(field.getNumber()));
                }
                if (enumScopes.isEmpty()) {
                    enumScopes.addAll(field.getEunmList());
                }
                List<List<Object>> options = enumScopes.stream().map(item -> {
                    List<Object> temp = new ArrayList<>(3);
                    temp.add(String.valueOf(item.hashCode()));
                    temp.add(item);
                    temp.add(item);
                    return temp;
                }).collect(Collectors.toList());
                data.put("data", options);
            }
            data.put("r", row);
            data.put("c", col);
            this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
        }
    }

    /**
     * 获取当前条件下可选的买卖方组织
     */
    public List<IDNumberTreeNode> getEffectiveEntity(String search) {
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        return IntrReportHelper.getSellerBuyerEntity(this.getModelId(), Tuple.create(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")), SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")), SimpleItem.newOne(year.getLong("id"), year.getString("number")), SimpleItem.newOne(period.getLong("id"), period.getString("number")), search);
    }

    protected abstract void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet, List<IntrField> head);

    /**
     * Cls reports place rows by their own row numbers and accept edits beyond getMaxRowCount.
     */
    protected abstract boolean isClsReport();

    protected abstract void insertRows(Sheet sheet, int startRow, int endRow);

    /**
     * Working papers use only the first sheet of the workbook.
     */
    protected Sheet getEffectiveSheet(SpreadManager spreadModel) {
        return spreadModel.getBook().getSheet(0);
    }

    /**
     * Entity is not checked; only scenario, year, period and currency must be set before loading
     * or saving.
     */
    protected boolean validateCondition() {
        return getModel().getValue("scenario") != null && getModel().getValue("year") != null
                && getModel().getValue("period") != null && getModel().getValue("currency") != null;
    }

    /**
     * 请求前端返回报表样式json，回调actionSaveSpreadJson
     */
    public void invokeSaveSpreadJsonEvent() {
        // Asks the client for the spread JSON; the answer is handled by actionSaveSpreadJson. A
        // missing header condition ends the request with a tip and hides the loading mask.
        if (getPageCache().get(NOSAVE) == null) {
            super.checkPerm("btn_save");
        }
        if (!validateCondition()) {
            getView().showTipNotification(ResManager.loadKDString("请完善搜索条件！", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            getView().hideLoading();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        //报表样式json
        params.put("invokemethod", "actionSaveSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * 整体样式json 保存逻辑 本地缓存 数据库存储
     */

    public void actionSaveSpreadJson(String spreadJson) {
        // Stores the client JSON and the cached model in the tab and consumes NOSAVE. A real save
        // happens only without NOSAVE and after validateData passes: it records the report id,
        // clears the modified flag and runs the pending post-save actions. When validation fails,
        // the modified flag and pending flags stay as they were. The manager is cached and loading
        // hidden in every case.
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        irt.changeRptStyle(spreadJson, getSpreadModel());
        String nosave = getPageCache().get(NOSAVE);
        getPageCache().remove(NOSAVE);
        if (nosave == null && validateData()) {
            Long rptId = IntrReportHelper.saveReport(getReortData(irt));
            irt.setReportId(rptId);
            setModified(false);
            afterSaveAction();
        }
        if (nosave != null) {
            setModified(false);
        }
        cacherReportTabManager();
        getView().hideLoading();
    }

    /**
     * Builds the save payload from the header fields and the tab: the report id decides between
     * updating an existing report and creating one, and the rows come from the subclass's
     * getAllRowData.
     */
    private IntrReportData getReortData(IntrReportTabInfo irt) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        IntrReportData rptData = new IntrReportData();
        rptData.setActionUserId(RequestContext.get().getCurrUserId());
        rptData.setModel(new Pair<>(model.getLong("id"), model.getString("shownumber")));
        rptData.setReportId(irt.getReportId());//表示编辑已有的数据
        rptData.setTemplateId(irt.getTemplateId());
        // The entity stored is the base tree node of the tab's entity storage id, not the header
        // entity.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(Long.valueOf(model.getLong("id")), irt.getEntityStorageId()).getBaseTreeNode();
        rptData.setEntity(new Tuple<>(entity.getId(), entity.getNumber(), entity.getLongNumber()));
        rptData.setScenario(new Pair<>(scenario.getLong("id"), scenario.getString("number")));
        rptData.setYear(new Pair<>(year.getLong("id"), year.getString("number")));
        rptData.setPeriod(new Pair<>(period.getLong("id"), period.getString("number")));
        rptData.setCurrency(new Pair<>(currency.getLong("id"), currency.getString("number")));
        rptData.setSpreadJson(irt.getSpreadJson());
        rptData.setSpreadManager(JsonSerializerUtil.toJson(irt.getSpreadManager()));
        rptData.setTable(new IntrTable(irt.getFileds(), getAllRowData(irt, irt.getSpreadManager())));
        return rptData;
    }

    /**
     * Subclass hook returning every data row of the sheet in the tab's field order for saving.
     */
    protected abstract List<IntrRow> getAllRowData(IntrReportTabInfo irt, SpreadManager spreadManager);

    /**
     * Subclass validation run before completing and before a real save; false stops the action,
     * and it is expected to show its own message.
     */
    abstract boolean validateData();

    /**
     * Checks the dimension cells of one row. Join keys and blank cells are skipped, and each other
     * value must be a known member of its dimension and lie within the template scope. Entity is
     * only checked for existence. The first failure shows a tip with the 1-based row number and
     * returns false.
     */
    public boolean validateDim(String modelNumber, IntrReportTabInfo tab, Integer rowIndex, List<Cell> row, List<IntrField> dimFields) {
        for (IntrField dimField : dimFields) {
            if (dimField.isJoinKey()) {
                continue;
            }
            String dimNumber = IntrReportHelper.getDimNumber(dimField.getNumber());
            Object cellValue = getCellValue(row.get(tab.getColIndex(dimField.getNumber())));
            if (cellValue == null || kd.bos.util.StringUtils.isBlank(cellValue.toString())) {
                continue;
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, cellValue.toString());
            if (IDNumberTreeNode.NotFoundTreeNode == node) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s中找不到%2$s的信息，请检查第%3$s行的数据后再保存。", "AbstractIntrReportPlugin_9", "fi-bcm-formplugin", new Object[0]),
                        dimField.getName(), cellValue, rowIndex + 1));
                return Boolean.FALSE;
            }
            switch (dimNumber) {
                case "Entity":
                    break;
                case "Account":
                    if (!IntrReportHelper.validataDimScope(tab.getDimScopeMap(), PresetConstant.ACCOUNT_DIM, node)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("只能填写在模板中设置的有效范围内的科目，请检查第%s行的数据后再保存。", "AbstractIntrReportPlugin_4", "fi-bcm-formplugin", new Object[0]),
                                rowIndex + 1));
                        return Boolean.FALSE;
                    }
                    break;
                case "ChangeType":
                    if (!IntrReportHelper.validataDimScope(tab.getDimScopeMap(), PresetConstant.CHANGETYPE_DIM, node)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("只能填写在模板中设置的有效范围内的变动类型，请检查第%s行的数据后再保存。", "AbstractIntrReportPlugin_5", "fi-bcm-formplugin", new Object[0]),
                                rowIndex + 1));
                        return Boolean.FALSE;
                    }
                    break;
                case "DataSort":
                    if (!IntrReportHelper.validataDimScope(tab.getDimScopeMap(), PresetConstant.DATASORT_DIM, node)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("只能填写在模板中设置的有效范围内的数据分类，请检查第%s行的数据后再保存。", "AbstractIntrReportPlugin_6", "fi-bcm-formplugin", new Object[0]),
                                rowIndex + 1));
                        return Boolean.FALSE;
                    }
                    break;
                case "MultiGAAP":
                    if (!IntrReportHelper.validataDimScope(tab.getDimScopeMap(), PresetConstant.RULE_DIM, node)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("只能填写在模板中设置的有效范围内的准则，请检查第%s行的数据后再保存。", "AbstractIntrReportPlugin_7", "fi-bcm-formplugin", new Object[0]),
                                rowIndex + 1));
                        return Boolean.FALSE;
                    }
                    break;
                default:
                    if (!IntrReportHelper.validataDimScope(tab.getDimScopeMap(), dimNumber, node)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("只能填写在模板中设置的有效范围内的%1$s，请检查第%2$s行的数据后再保存。", "AbstractIntrReportPlugin_8", "fi-bcm-formplugin", new Object[0]),
                                dimField.getName(), rowIndex + 1));
                        return Boolean.FALSE;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Builds the member picker filter for the current model and dimension. Search text matches
     * number or name, so "10" becomes number like %10% or name like %10%. Entity is limited to
     * getEffectiveEntity, another dimension with a scope to those ids, and anything else to leaf
     * members.
     */
    private QFilter getF7Filter(String number, Long dimId, String search, Set<Long> dimScopeIds) {
        QFilter qf = new QFilter("model", "=", this.getModelId()).and("dimension", "=", dimId);
        if (kd.bos.util.StringUtils.isNotEmpty(search)) {
            QFilter searchQf = new QFilter("number", "like", "%" + search + "%").or("name", "like", "%" + search + "%");
            qf.and(searchQf);
        }
        if (PresetConstant.ENTITY_DIM.equals(number)) {
            qf.and("id", "in", getEffectiveEntity(null).stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
        } else if (dimScopeIds != null) {
            qf.and("id", "in", dimScopeIds);
        } else {
            qf.and("isleaf", "=", Boolean.TRUE);
        }
        return qf;
    }

    /**
     * A cell with a "number" user object yields that number instead of its displayed text;
     * otherwise it yields its value.
     */
    public Object getCellValue(Cell cell) {
        Object cellValue = cell.getValue();
        Map<String, Object> userObject = cell.getUserObject();
        if (userObject != null && userObject.containsKey("number")) {
            cellValue = userObject.get("number");
        }
        return cellValue;
    }

    /**
     * Runs the actions waiting on a finished save in this order: close the tab, switch to the
     * waiting tab, close the view, then show the save message and log, and finally the subclass
     * hook.
     */
    private void afterSaveAction() {
        if ("true".equals(getPageCache().get(CLOSE_TAB_FLAG_KEY))) {
            closeTab(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey());
            getPageCache().remove(CLOSE_TAB_FLAG_KEY);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(getPageCache().get(SWITCH_TAB_KEY))) {
            getReportTabInfoManager().setSelectReportTabInfo(getPageCache().get(SWITCH_TAB_KEY));
            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            enableYearPeriod(tab);
            cacherReportTabManager();
            getPageCache().remove(SWITCH_TAB_KEY);
            loadReport();
        }
        if (kd.bos.util.StringUtils.isNotEmpty(getPageCache().get(QUIT_VIEW))) {
            getPageCache().remove(QUIT_VIEW);
            getView().close();
        }
        if ("true".equals(this.getPageCache().get(SAVE_ACTION))) {
            getPageCache().remove(SAVE_ACTION);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "IntrMultiTabReportFillInPlugin_4", "fi-bcm-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("内部抵销填报保存", "IntrMultiTabReportFillInPlugin_8", "fi-bcm-formplugin", new Object[0])
                    , getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("保存", "IntrMultiTabReportFillInPlugin_18", "fi-bcm-formplugin", new Object[0])));
        }

        afterSaveSubAction();
    }

    /**
     * Subclass hook run at the end of every successful real save.
     */
    protected abstract void afterSaveSubAction();

    /**
     * Builds the query and merge parameters from the header fields; the only value taken from the
     * tab is its template id.
     */
    protected IntrMergeParam getIntrParam(IntrReportTabInfo tab) {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        IntrMergeParam param = new IntrMergeParam(new Pair<>(model.getLong("id"), model.getString("shownumber")),
                tab.getTemplateId(),
                new Tuple<>(entity.getLong("id"), entity.getString("number"), entity.getString("longnumber")),
                new Pair<>(scenario.getLong("id"), scenario.getString("number")),
                new Pair<>(year.getLong("id"), year.getString("number")),
                new Pair<>(period.getLong("id"), period.getString("number")),
                new Pair<>(currency.getLong("id"), currency.getString("number")));
        param.setModelNumber(model.getString("number"));
        return param;
    }

    /**
     * Resets the tab manager to the single tab described by the postman, selects it, builds the
     * tab control, sets its lock, caches the manager and enables year and period for it.
     */
    private void initReportTabEnv(IntrReportPostmanByTemplate postman) {
        getReportTabInfoManager().releaseAll();
        getReportTabInfoManager().addReportTabInfo4List(new IntrReportTabInfo(postman));
        IntrReportTabInfo tab = getReportTabInfoManager().getFirstReportTabInfo();
        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        contructReportTab();
        initTabLock(tab);
        cacherReportTabManager();
        Tab reporttab = this.getControl(REPORT_TAB);
        reporttab.activeTab(tab.getTabKey());
        enableYearPeriod(tab);
    }

    @Override
    public void increaseReportTab(AbstractReportPostman pm) {
        String tabKey = pm.getTabKey(pm.getPairs().get(0));
        IntrReportPostmanByTemplate intrpm = (IntrReportPostmanByTemplate) pm;
        IntrReportTabInfo tabInfo = new IntrReportTabInfo(intrpm);
        if (getReportTabInfoManager().addReportTabInfo4List(tabInfo)) {
            contructReportTab();
            initTabLock(tabInfo);
            cacherReportTabManager();
            Tab reporttab = this.getControl(REPORT_TAB);
            reporttab.activeTab(tabKey);
        }
    }

    /**
     * Rebuilds the tab control metadata from the tabs in the manager, with a loading tip for
     * zh_CN, and then marks each page as closable.
     */
    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey(REPORT_TAB);
        tabap.setName(new LocaleString(REPORT_TAB));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>();
        Iterator<IntrReportTabInfo> it = getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            IntrReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(REPORT_TAB, features);
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", true);
        keys.forEach(tabkey -> {
            getView().updateControlMetadata(tabkey, closeMap);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (PROPER_CHANGE_SPEC_DEAL.contains(e.getProperty().getName())) {
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().beginInit();
                this.getModel().setValue(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                this.getModel().endInit();
                return;
            }
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Long newTmplId = 0L;
            if (e.getChangeSet()[0].getOldValue() != null) {
                if ("year".equals(e.getProperty().getName()) || "period".equals(e.getProperty().getName())) {
                    Pair<String, Long> ckRes = checkEffect();
                    if (kd.bos.util.StringUtils.isNotEmpty(ckRes.p1)) {
                        getView().showTipNotification(ckRes.p1);
                        this.getModel().beginInit();
                        this.getModel().setDataChanged(false);
                        this.getModel().getDataEntity().set(e.getProperty().getName(), e.getChangeSet()[0].getOldValue());
                        this.getView().updateView(e.getProperty().getName());
                        this.getModel().endInit();
                        return;
                    }
                    newTmplId = ckRes.p2;
                }
                releaseOldMutexLock(getReportTabInfoManager().getCurrSelectReportTabInfo(), false);
                changCondition(e.getProperty().getName(), LongUtil.toLong(newValue.get("id")), newTmplId);
            }
        }
    }

    /**
     * 校验底稿模板与维度成员在财年期间下是否生效
     *
     * @return
     */
    protected Pair<String, Long> checkEffect() {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject entity = (DynamicObject) this.getModel().getValue("entity");
        List<DynamicObject> orgs = new ArrayList<>(16);
        FilterOrgStructParam param = new FilterOrgStructParam(irt.getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
        orgs.add(entity);
        EntityVersioningUtil.filterOrgsByMergeStruct(param, orgs);
        if (CollectionUtils.isEmpty(orgs)) {
            return Pair.onePair(ResManager.loadKDString("当前组织在所选财年期间未生效。", "AbstractIntrReportPlugin_12", "fi-bcm-formplugin", new Object[0]), null);
        }
        Set<Long> groupTmpIds = IntrTemplateHelper.getGroupTmplIds(irt.getModelId(), Sets.newHashSet(irt.getTemplateId()));
        PaperTmplChainFilter filter = new PaperTmplChainFilter(irt.getModelId(), PaperTemplateTypeEnum.INNERTRADE);
        filter.addFilter(new VersionFilter(year.getLong("id"), period.getLong("id")))
                .addFilter(new YearPeriodFilter(year.getLong("id"), period.getLong("id")))
                .addFilter(new StatusFilter(true));
        Set<Long> ids = filter.doFilter(groupTmpIds);
        boolean isRecodTmplId = false;
        if (CollectionUtils.isEmpty(ids)) {
            isRecodTmplId = true;
            DynamicObjectCollection fillReocrds = IntrReportHelper.getFillReocrd(irt.getModelId(), scenario.getLong("id")
                    , Sets.newHashSet(year.getLong("id"))
                    , Sets.newHashSet(period.getLong("id"))
                    , Sets.newHashSet(irt.getEntityId())
                    , groupTmpIds);
            ids = fillReocrds.stream().map(e -> e.getLong("papertemplate")).collect(Collectors.toSet());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            filter.clearFilter();
            filter.addFilter(new ReadOrWriteAuthFilter(getUserId()));
            ids = filter.doFilter(ids);
        }
        if (CollectionUtils.isEmpty(ids)) {
            return Pair.onePair(ResManager.loadKDString("当前模板在所选财年期间未生效。", "AbstractIntrReportPlugin_18", "fi-bcm-formplugin", new Object[0]), null);
        }
        //模板取自填报记录时，锁定年份与期间
        getView().setEnable(!isRecodTmplId, "year", "period");
        // Several ids may remain, and the first one the set yields is returned.
        return Pair.onePair(null, ids.stream().findFirst().get());
    }

    /**
     * Applies a header change to the selected tab. Currency, year and period ids are copied into
     * the tab, and year or period also switch to the given template version; a scenario change
     * updates no tab id here. The tab style is then cleared, so loadSheetData rebuilds from the
     * database, and the lock is requested again for the new key.
     */
    private void changCondition(String keyName, Long id, Long newTmplId) {
        IntrReportTabInfo irt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        boolean isNeedUpdateTempplateVersion = Boolean.FALSE;
        switch (keyName) {
            case "currency":
                irt.setCurrencyId(id);
                break;
            case "year":
                irt.setYearId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            case "period":
                irt.setPeriodId(id);
                isNeedUpdateTempplateVersion = Boolean.TRUE;
                break;
            default:
                break;
        }
        if (isNeedUpdateTempplateVersion) {
            irt.changeTemplate(newTmplId, false);
        }
        irt.changeRptStyle(null, null);
        initTabLock(irt);
        loadSheetData();
    }

    /**
     * Year and period stay editable only when the tab's template passes the version, org
     * assignment, scenario, year-period and status filters for the tab's own ids.
     */
    private void enableYearPeriod(IntrReportTabInfo irt) {
        PaperTmplChainFilter filter = new PaperTmplChainFilter(irt.getModelId(), PaperTemplateTypeEnum.INNERTRADE);
        filter.addFilter(new VersionFilter(irt.getYearId(), irt.getPeriodId(), true))
                .addFilter(new OrgAssignFilter(Sets.newHashSet(irt.getEntityId())))
                .addFilter(new SceneFilter(irt.getScenarioId()))
                .addFilter(new YearPeriodFilter(irt.getYearId(), irt.getPeriodId()))
                .addFilter(new StatusFilter(true));
        getView().setEnable(!CollectionUtils.isEmpty(filter.doFilter(Sets.newHashSet(irt.getTemplateId()))), "year", "period");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String tabKey = e.getEventArgs();
        if (CMDNAMEKEY.equals(name)) {
            String selectKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
            if (!tabKey.equals(selectKey)) {
                closeTab(tabKey);
            } else if (isModified()) {
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "IntrMultiTabReportFillInPlugin_2", "fi-bcm-formplugin", new Object[0]),
                        String.format("%s,%s", CLOSE_TAB, tabKey));
            } else {
                closeTab(tabKey);
            }
        }
        if (CMDNAMEKEYS.equals(name)) {
            JSONArray keyArray = JSONArray.parseArray(tabKey);
            if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
                getView().close();
            } else {
                for (Object o : keyArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    String closeKey = jsonObject.getString("id");
                    closeTab(closeKey);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Callback ids have the form "action" or "action,tabKey", so "switch_tab,T2" gives the
        // action and the tab key.
        String[] str = e.getCallBackId().split(",");
        switch (str[0]) {
            case CLOSE_TAB:
                // Saying yes saves first and leaves the close to afterSaveAction; saying no
                // discards the changes and closes the tab at once.
                if (MessageBoxResult.Yes == e.getResult()) {
                    getPageCache().put(CLOSE_TAB_FLAG_KEY, "true");
                    invokeSaveSpreadJsonEvent();
                } else {
                    setModified(false);
                    closeTab(str[1]);
                }
                break;
            case SWITCH_TAB:
                if (MessageBoxResult.Yes == e.getResult()) {
                    getPageCache().put(SWITCH_TAB_KEY, str[1]);
                    invokeSaveSpreadJsonEvent();
                } else {
                    setModified(false);
                    getReportTabInfoManager().setSelectReportTabInfo(str[1]);
                    IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
                    enableYearPeriod(tab);
                    cacherReportTabManager();
                    loadReport();
                }
                break;
            case FRESH_TAB:
                if (MessageBoxResult.Yes == e.getResult()) {
                    invokeSaveSpreadJsonEvent();
                } else {
                    setModified(false);
                    loadSheetData();
                }
                break;
            case CHANGE_CONDITION:
                // Yes saves and shows the save message; no only discards the modified flag. The
                // condition change itself was cancelled in beforeF7Select either way.
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据保存中，请稍后...", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin", new Object[0])));
                    invokeSaveSpreadJsonEvent();
                    this.getPageCache().put(SAVE_ACTION, "true");
                } else {
                    setModified(false);
                }
                break;
            case QUIT_VIEW:
                // Stored before either answer, so the close that follows, direct or after saving,
                // is not stopped by beforeClosed.
                getPageCache().put(CONFIRM_CLOSE, CONFIRM_CLOSE);
                if (MessageBoxResult.Yes == e.getResult()) {
                    getPageCache().put(QUIT_VIEW, QUIT_VIEW);
                    invokeSaveSpreadJsonEvent();
                } else {
                    setModified(false);
                    getView().close();
                }
                break;
            case RESET_TABLE:
                // Clears the stored data, logs, reloads the template, clears the tab style and
                // reloads the sheet. The modified flag is reset after loading, because writing the
                // rows marks the tab modified.
                if (MessageBoxResult.Yes == e.getResult()) {
                    IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
                    IntrReportHelper.resetTable(getIntrParam(tab));
                    writeLog(ResManager.loadKDString("整表重置", "IntrMultiTabReportFillInPlugin_25", "fi-bcm-formplugin", new Object[0])
                            , getLogDescription(tab, ResManager.loadKDString("整表重置", "IntrMultiTabReportFillInPlugin_25", "fi-bcm-formplugin", new Object[0])));
                    tab.changeTemplate(tab.getTemplateId(), true);
                    tab.changeRptStyle(null, null);
                    loadSheetData();
                    setModified(false);
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));

                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取日志描述
     *
     * @param tabInfo 分录分页签信息
     * @param action  操作动作
     * @return
     */
    protected String getLogDescription(IntrReportTabInfo tabInfo, String action) {
        return getLogDescription(tabInfo, action, true);
    }

    protected String getLogDescription(IntrReportTabInfo tabInfo, String action, boolean isSuccess) {
        if (isSuccess) {
            return getLogDescriptionMsg(tabInfo, String.format(ResManager.loadKDString("%s成功", "IntrMultiTabReportFillInPlugin_19", "fi-bcm-formplugin", new Object[0]), action));
        } else {
            return getLogDescriptionMsg(tabInfo, String.format(ResManager.loadKDString("%s失败", "AbstractIntrReportPlugin_13", "fi-bcm-formplugin", new Object[0]), action));
        }
    }

    /**
     * Joins entity, scenario, year and period numbers, the tab's number and name, and the message
     * with single spaces.
     */
    protected String getLogDescriptionMsg(IntrReportTabInfo tabInfo, String message) {
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        return String.format("%1$s %2$s %3$s %4$s %5$s %6$s %7$s", entity.getString("number"), scenario.get("number"), year.get("number"), period.get("number"), tabInfo.getNumber(), tabInfo.getName(), message);
    }

    /**
     * 关闭页签
     *
     * @param tabKey
     */
    private void closeTab(String tabKey) {
        if (kd.bos.util.StringUtils.isNotEmpty(tabKey)) {
            IntrReportTabManager reportTabManager = getReportTabInfoManager();
            reportTabManager.getTabs().forEach(item -> {
                if (tabKey.equals(item.getTabKey())) {
                    releaseOldMutexLock(item, false);
                }
            });
            reportTabManager.releaseByKey(tabKey);
            cacheService.release(tabKey);
            cacherReportTabManager();
            String lastTabKey = reportTabManager.getLastTabKey();
            if (lastTabKey != null) {
                Tab tab = this.getControl(REPORT_TAB);
                tab.activeTab(lastTabKey);
                this.getView().executeClientCommand(CMDNAMEKEY, new Object[]{tabKey});//前端最后尝试关闭
            } else {
                this.getView().close();
            }
        }
    }

    /**
     * Marking a tab modified is ignored when it is read-only, locked, complete or reported, or
     * when the currency is not DC; clearing the flag is always stored.
     */
    protected void setModified(boolean isModified) {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (isModified && (tab.isReadOnly() || tab.isLock()
                || IntrReportStatusEnum.COMPLETE.value.equals(tab.getStatus())
                || IntrReportStatusEnum.REPORTED.value.equals(tab.getStatus())
                || !isDCCurrency(tab))) {
            return;
        }
        getPageCache().put(IS_MODIFY, Boolean.toString(isModified));
    }

    /**
     * A missing entry counts as not modified.
     */
    protected boolean isModified() {
        String str = getPlugin().getPageCache().get(IS_MODIFY);
        return kd.bos.util.StringUtils.isEmpty(str) ? false : Boolean.parseBoolean(str);
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    /**
     * 底稿报表缓存
     */

    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    /**
     * Returns the per-request copy, otherwise the cached manager, otherwise a new empty one. A new
     * manager is not cached until cacherReportTabManager is called.
     */
    protected IntrReportTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = cacheService.getReportTabInfoManager();
        if (manager == null) {
            manager = new IntrReportTabManager();
        }
        return manager;
    }


    /**
     * 用于缓存当页签spreadmanager数据
     */
    @Override
    public SpreadManager getSpreadModel() {
        if (currentManager != null) {
            return currentManager;
        }
        String data = getPageCache().get(INTR_SM_CACHE_KEY);
        if (kd.bos.util.StringUtils.isEmpty(data)) {
            return null;
        }
        currentManager = JsonSerializerUtil.toSpreadManager(data);
        return currentManager;
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        currentManager = sm;
        getPageCache().put(INTR_SM_CACHE_KEY, JsonSerializerUtil.toJson(sm));
    }

    @Override
    public void destory() {
        super.destory();
    }


}
