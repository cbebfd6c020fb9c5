/*
 * Runs a spreadsheet form for ad-hoc queries on work papers. It loads template-based report tabs,
 * computes Excel-only and newrptinfo formulas, scales numbers by the chosen display unit, hides
 * and restores rows and columns with no data, and folds runs of same-numbered columns on double
 * click. It also opens data tracing for the selected cell. State is shared through page-cache
 * entries keyed by the selected tab key (hidden rows and columns, fold-sign header cells, data
 * range, formula columns, display types) and through ThreadCache flags such as needCheckPerm. A
 * property change clears those per-tab entries before reloading, and updateClientSpreadValues
 * consumes needCheckPerm once per thread. The isModified field gathers cell edits from spread
 * events and feeds the modified state used by auto-save.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.analytics.MDQueryAnalysisStyleHandle;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.util.ReportSourceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 工作底稿即席查询
 */
public class WorkPaperQueryAnalysisPlugin extends AbstractMultiReportPlugin {

    /**
     * Resource project name passed to ResManager.loadKDString for the data-trace messages and log
     * entries.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Suffix of the per-tab key holding the column list, stored as Base64-serialized objects;
     * getColumnListFromCache reads it for fold spans and formula columns.
     */
    private static final String COLUMN_LIST = "column_list";
    /**
     * Prefix joined to the tab key without a separator for the row/column display type, so tab key
     * "t1" gives "cache_showtype" followed by "t1".
     */
    private final static String CACHE_SHOWTYPE = "cache_showtype";
    /**
     * Hidden-column suffix; its JSON list holds both no-data columns and columns folded by double
     * click, so hiding and folding share one list.
     */
    private static final String CACHE_HIDECOL = "hidecol";
    /**
     * Hidden-row suffix; written by hideNoDataRowCol and read by restoreNoDataRowCol.
     */
    private static final String CACHE_HIDEROW = "hiderow";
    /**
     * Suffix for a JSON list of maps from a column index string to the header text, whose first
     * character is the fold sign "+" or "-".
     */
    private static final String CACHE_PLUSCELL = "pluscell";
    /**
     * Only cells of these data types are divided by the report unit; getCellDataType returns
     * DEFAULT for CURRENCY cells, so both reach this set as DEFAULT.
     */
    private static final Set<DataTypeEnum> unitDataTypeEnums = Sets.newHashSet(DataTypeEnum.DEFAULT, DataTypeEnum.CURRENCY);
    /**
     * Becomes true once an edit event reports a changed cell; nothing in this class sets it back
     * to false, and afterSpreadEventHandle passes it on through setModified.
     */
    private boolean isModified;

    /**
     * tab加载事件
     *
     * @param evt
     */
    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        //page缓存中tabkey_selected对应的值是选中的tabkey
        super.reportTabSelected(evt);
        // Formulas run before the unit display change so that freshly computed values are scaled
        // too.
        calculateFormulas();
        refreshClientRptValue();
        // Restoring first clears the previous hidden set, so hideNoDataRowCol recomputes no-data
        // rows and columns from the newly selected tab's values.
        restoreNoDataRowCol();
        hideNoDataRowCol();
        WorkPaperUtil.updateOrgDisplay(this.getView(), this.getOrgDisPlay());
    }

    /**
     * Routes the base class's newrptinfo recalculation into calculateFormulas, which also
     * evaluates Excel-only formulas.
     */
    @Override
    protected void calculateNewrptinfoFormulas() {
        calculateFormulas();
    }

    /**
     * Client values are refreshed here only by reapplying the data-unit display.
     */
    @Override
    protected void refreshClientRptValue() {
        changeDataUnitDisplay();
    }

    /**
     * Caches the spread model right after loading so that later requests read the loaded sheet.
     */
    @Override
    protected void afterLoadReport4WorkPaper() {
        super.afterLoadReport4WorkPaper();
        cacheSpreadModel();
    }

    /**
     * Each old-format template is upgraded in place before any tab is shown; newer templates pass
     * through untouched.
     */
    @Override
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        super.initReportTabInfoByPostman(postman);
        //模板兼容
        for (ReportTabInfo repTab : getReportTabInfoManager().getTabs()) {
            TemplateModel template = ModelDataProvider.getTemplateModel(repTab.getTemplateId());
            if (template.isOldTemplate()) {
                WorkPaperUpdataService.updateWorkPaperTemplate(template);
            }
        }
    }

    /**
     * 属性发生变化处理事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Sets the flag that updateClientSpreadValues consumes to reapply permission styling after
        // the reload below.
        ThreadCache.put("needCheckPerm", true);
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(getTemplateId(), "bcm_templateentity");
        // A missing template or one with status 0 stops the change with a business exception
        // before any value is kept.
        if (template == null) {
            throw new KDBizException(ResManager.loadKDString("当前模板已被删除", "WorkPaperQueryAnalysisPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else if (template.getInt("status") == 0) {
            throw new KDBizException(ResManager.loadKDString("当前模板已被禁用", "WorkPaperQueryAnalysisPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        // Clearing a member field is not allowed: the old member is written back and no reload
        // happens.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
            this.getModel().getDataEntity().set(e.getProperty().getName(), member);
            return;
        }
        String propertyName = e.getProperty().getName();
        // Only a period or fiscal-year change is checked against the organisation's effective
        // range.
        if ("bcm_periodmembertree".equals(propertyName)
                || "bcm_fymembertree".equals(propertyName)) {
            boolean isEffect = checkEffivePeriod();
            if (!isEffect) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("当前组织在所选财年期间未生效。", "WorkPaperQueryAnalysisPlugin_3", "fi-bcm-formplugin", new Object[0]));
                DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                // The rollback runs between beginInit and endInit with the data-changed flag
                // cleared, so writing back the old member counts as initialization rather than a
                // new user edit.
                getModel().beginInit();
                getModel().setDataChanged(false);
                this.getModel().getDataEntity().set(e.getProperty().getName(), member);
                this.getView().updateView(propertyName);
                getModel().endInit();
                return;
            }
        }
        super.propertyChanged(e);
        // The cached hidden rows and columns, fold signs, data range and formula columns belong to
        // the old layout, so they are dropped before loadReport builds the new one.
        deleteHideCache();
        //实体，币种，期间属性更新后刷新报表
        loadReport();
        forcePushCache();
    }

    /**
     * 报表和基础描述页面的计算公式
     * 开始计算
     */
    private void calculateFormulas() {
        // The ThreadCache guard is keyed per tab, so formulas run at most once per tab within one
        // request thread even when several callbacks reach here.
        String cacheKey = getCacheKey("calculateFormulas");
        if (ThreadCache.exists(cacheKey)) {
            return;
        }
        ThreadCache.put(cacheKey, true);
        Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
        // getConcreteCY turns the currency number from the page view into the one used for
        // calculation; the resulting context also carries entity, year, period and scenario
        // numbers.
        String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
        cur = getConcreteCY(cur);
        String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
        ICalContext ctx = new CalContext(getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(), numbers.get(DimTypesEnum.PERIOD).toString(),
                numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
        FormulaCheckModel formulaCheckModel = new FormulaCheckModel();
        //仅对excel公式和newrptinfo公式计算
        List<String> cellAxis = ReportCalculateHelper.calculateSheet(getEffectiveSheet(), ctx, cell -> {
            // A cell is evaluated only when its formula is Excel-only or starts with newrptinfo in
            // any case; English-locale lowercasing keeps that test independent of the server
            // locale.
            if (cell.hasFormula() && (formulaCheckModel.isOnlyExcel(cell.getFormula())
                    || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo"))) {
                return true;
            }
            return false;
        }, error -> {
        });
        // calculateSheet returns A1-style positions of the evaluated cells; pos2Point turns each
        // into x for the column and y for the row.
        if (!cellAxis.isEmpty()) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            invoker.setBatch(true);
            cellAxis.forEach(axis -> {
                Point p = ExcelUtils.pos2Point(axis);
                Cell c = getEffectiveSheet().getCell(p.y, p.x);
                Object v = c.getValue();
                // A cell whose result is an exception is cleared on the server and not sent to the
                // client; non-null results reset the change flag so they are not sent again as
                // edits, then go out in one batch.
                if (v instanceof Exception) {
                    c.setValue(null);
                } else if (c.getValue() != null) {
                    c.setChangeVal(false);
                    invoker.updataValue(c.getRow(), c.getCol(), c.getValue());
                }
            });
            invoker.startToInvoke();
        }
    }

    /**
     * 删除隐藏缓存
     */
    private void deleteHideCache() {
        // Removes every per-tab layout entry (hidden rows and columns, fold signs, data range,
        // formula columns) so the next access rebuilds it from the new sheet.
        this.getPageCache().remove(getCacheKey(CACHE_HIDECOL));
        this.getPageCache().remove(getCacheKey(CACHE_HIDEROW));
        this.getPageCache().remove(getCacheKey(CACHE_PLUSCELL));
        this.getPageCache().remove(getCacheKey("getAreaRangeModel"));
        this.getPageCache().remove(getCacheKey("getFormulaColIndexs"));
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_refresh":
                // refreshReport reloads data and recalculates; needCheckPerm is set before
                // updateClientSpreadValues so that call pushes changed cells and then reapplies
                // permission styling.
                refreshReport();
                ThreadCache.put("needCheckPerm", true);
                updateClientSpreadValues();
                break;
            case "btn_datatrace": // 联查
                linkData();
                break;
            case "btn_name":
            case "btn_number":
            case "btn_simple":
            case "btn_numname":
            case "btn_numsimple":
                // Top-dimension (organisation) display keys pass true, row/column display keys
                // below pass false.
                changeDimMemberDisplay(true, itemKey);
                break;
            case "btn_clear":
                hideNoDataRowCol();
                //写日志
                String opNameDes = OpItemEnum.CLEAR.getName() + OpItemEnum.NODATAROW.getName();
                writeClearRestoreLog(opNameDes, opNameDes);
                break;
            case "btn_restore":
                restoreNoDataRowCol();
                //写日志
                writeClearRestoreLog(OpItemEnum.RESTORE.getName(), OpItemEnum.RESTORE.getName() + OpItemEnum.NODATAROW.getName());
                break;
            case "btn_close":
                this.getView().close();
                break;
            case "btn_row_name":
            case "btn_row_number":
            case "btn_row_numname":
                changeDimMemberDisplay(false, itemKey);
                break;
            case "btn_unit0":  // 元
            case "btn_unit3":  // 千元
            case "btn_unit4":  // 万元
            case "btn_unit6":  // 百万
            case "btn_unit7":  // 千万
            case "btn_unit8":  // 亿元
                // Each unit key maps to a power of ten; the comments give the unit, e.g. btn_unit4
                // divides by ten thousand.
                invokeUnitChangeClickEvent(itemKey);
                break;
            case "query_export":
                this.invokeExportEvent();
                break;
            default:
                break;
        }


    }

    /**
     * 顶部维度、行列维度成员显示方式的改变
     *
     * @param isOrg
     * @param itemKey
     */
    private void changeDimMemberDisplay(boolean isOrg, String itemKey) {
        // The clicked item key chooses the display type; it is stored per tab so
        // getDimMemberDisplayTypeEnum returns it after later reloads.
        DimensionMemberDisplayTypeEnum displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(itemKey);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(WorkPaperQueryAnalysisPlugin.this, "report", this.getTemplateModel(), this.getSpreadModel());
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);
        // The organisation display is set on the helper and also on the form's organisation field;
        // row/column display only changes the helper.
        if (isOrg) {
            workPaperQueryHelper.setOrgDisplayType(displayTypeEnum);
            WorkPaperUtil.updateOrgDisplay(this.getView(), displayTypeEnum);
        } else {
            workPaperQueryHelper.setRowColDimensionDisplayType(displayTypeEnum);
        }
        cacheShowType(isOrg, displayTypeEnum);
        // The helper queues all header text changes on the batch invoker, and startToInvoke sends
        // them to the client in one call.
        workPaperQueryHelper.dealDisplayType(displayTypeEnum, isOrg, invoker);
        invoker.startToInvoke();
        // 写操作日志
        writeDisplayOpLog(isOrg ? OpItemEnum.ORGDISPLAY.getName() : OpItemEnum.DISPALYSTYLE.getName(), getOpItemEnum(itemKey).getName());
    }

    private void cacheShowType(boolean isOrg, DimensionMemberDisplayTypeEnum displayTypeEnum) {
        // Stored as the enum index in text form, e.g. index 2 becomes "2", and parsed back by
        // getDimMemberDisplayTypeEnum.
        this.getPageCache().put(getCacheDisplayKey(isOrg), displayTypeEnum.getIndex() + "");
    }

    private String getCacheDisplayKey(boolean isOrg) {
        // Both keys depend on the selected tab, so each tab keeps its own organisation and
        // row/column display types.
        String tabid = this.getPageCache().get("tabkey_selected");
        String cacheKey;
        if (isOrg) {
            cacheKey = "orgdisplayforwp_" + tabid;
        } else {
            cacheKey = CACHE_SHOWTYPE + tabid;
        }
        return cacheKey;
    }

    /**
     * 获取模型id
     *
     * @return long
     */
    @Override
    public long getModelId() {
        // The model id comes from the form's custom parameter "model", defaulting to 0, and is
        // also stored in the inherited modelId field.
        modelId = getFormCustomParam("model", 0L);
        return modelId;
    }

    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.TEMPLATE;
    }

    /**
     * Resolves the display type in order: cached per-tab index, then for the organisation the
     * user's saved choice, and for rows/columns the sheet's wb_showType object read as an item
     * key, else number and name.
     */
    private DimensionMemberDisplayTypeEnum getDimMemberDisplayTypeEnum(boolean isOrg) {
        String s = getPageCache().get(getCacheDisplayKey(isOrg));
        DimensionMemberDisplayTypeEnum displayTypeEnum = null;
        if (StringUtils.isNotEmpty(s)) {
            try {
                // A cached value that is not a number is ignored and the fallbacks apply.
                displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByIndex(Integer.parseInt(s));
            } catch (NumberFormatException e) {
            }
        }
        if (displayTypeEnum == null) {
            if (isOrg) {
                displayTypeEnum = WorkPaperUtil.getOrgDisplayFromUserSelect(getApplicationType(), getModelId());
            } else {
                Object wbShowType = getEffectiveSheet().getUserObject("wb_showType");
                if (wbShowType != null) {
                    displayTypeEnum = DimensionMemberDisplayTypeEnum.getEnumByItemKey(wbShowType.toString());
                } else {
                    displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
                }
            }
        }
        return displayTypeEnum;
    }

    private void writeDisplayOpLog(String opName, String btnName) {
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        // The organisation name is looked up from the model number and the id in the current
        // organisation pair's first element.
        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), this.getCurrentOrgInfo().p1).getName();
        // The localized pattern takes six arguments: organisation, template number, template name,
        // the change item, the clicked display option and the success status.
        String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s显示%6$s", "WorkPaperQueryAnalysisPlugin_4", "fi-bcm-formplugin", new Object[0]),
                orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), btnName, ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, logs);
    }

    /**
     * btn_numname, btn_row_numname and every other key fall to the default, number and name.
     */
    private OpItemEnum getOpItemEnum(String itemKey) {
        OpItemEnum opItemEnum;
        switch (itemKey) {
            case "btn_name":
            case "btn_row_name":
                opItemEnum = OpItemEnum.NAME;
                break;
            case "btn_simple":
                opItemEnum = OpItemEnum.SIMPLE;
                break;
            case "btn_numsimple":
                opItemEnum = OpItemEnum.NUMSIMPLE;
                break;
            case "btn_row_number":
            case "btn_number":
                opItemEnum = OpItemEnum.NUMBER;
                break;
            default:
                opItemEnum = OpItemEnum.NUMNAME;
        }
        return opItemEnum;
    }

    /**
     * 恢复显示隐藏的行列
     */
    private void restoreNoDataRowCol() {
        // Rows are shown again but their cache entry stays; hideNoDataRowCol overwrites it only
        // when it finds rows to hide.
        String row = getPageCache().get(getCacheKey(CACHE_HIDEROW));
        if (row != null) {
            List<Integer> hideRow = SerializationUtils.fromJsonString(row, List.class);
            SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);

        }
        String cacheKey = getCacheKey(CACHE_HIDECOL);
        String col = getPageCache().get(cacheKey);
        if (col != null) {
            // The column list also contains folded columns, so restoring unfolds every span and
            // resets its header signs to "-".
            List<Integer> hideCol = SerializationUtils.fromJsonString(col, List.class);
            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
            changePlusCellSymbol4Restore();
            getPageCache().remove(cacheKey);
        }
    }


    /**
     * Groups consecutive columns from the cached column list by number and returns, for each run
     * of two or more, the first column index and the run length. Example: numbers A,A,A,B,C,C at
     * indexes 3 to 8 give (3,3) and (7,2); the single B run is dropped when C arrives.
     */
    private List<Pair<Integer, Integer>> getSpanInfo() {
        List<Pair<Integer, Integer>> spanInfo = new ArrayList<>();
        Stack<Column> stack = new Stack<>();
        for (Column column : getColumnListFromCache()) {
            // A column is pushed only when it starts a run or matches the run on the stack top;
            // otherwise the check below closes the current run.
            if (stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
                stack.push(column);
            }
            if (!column.getNumber().equals(stack.peek().getNumber())) {
                // A run of one column is not a fold span, so it is discarded and the new column
                // starts a fresh run.
                if (stack.size() == 1) {
                    // 不是表头元素需要clear
                    stack.clear();
                    // 然后再添加
                    stack.push(column);
                    continue;
                }
                if (stack.size() >= 2) {
                    // clear最后一个
                    int colLenth = stack.size();
                    // Pops all but the bottom element, which is the run's first column and gives
                    // the span start.
                    for (int i = 0; i < colLenth - 1; i++) {
                        stack.pop();
                    }
                    Column start = stack.pop();
                    int colStart = start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart, colLenth));
                    stack.push(column);
                }
            }
        }
        // The last run has no following column to close it, so it is closed here with the same
        // rule.
        if (stack.size() >= 2) {
            // clear最后一个
            int colLenth = stack.size();
            for (int i = 0; i < colLenth - 1; i++) {
                stack.pop();
            }
            Column start = stack.pop();
            int colStart = start.getColIndex();
            spanInfo.add(Pair.onePair(colStart, colLenth));
        }
        return spanInfo;
    }


    /**
     * 恢复正号为负号
     */
    private void changePlusCellSymbol4Restore() {
        // Without cached fold-sign cells there is nothing to reset.
        String cacheKey = getCacheKey(CACHE_PLUSCELL);
        if (null == getPageCache().get(cacheKey)) {
            return;
        }
        List<Map<Object, Object>> plusCell = SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
        AreaRangeEntry areaRangeEntry = getTemplateModel().getAreaRangeEntries().get(0);
        Point start = ExcelUtils.pos2Point(areaRangeEntry.getStartPosition());
        // Fold signs sit in the row just above the data area start, the same row isInFoldArea
        // tests.
        int row = start.y - 1;
        List<Map<String, Object>> plus = new ArrayList<>();
        List<Map<Object, Object>> plusCell2 = new ArrayList<>();
        for (Map<Object, Object> cell : plusCell) {
            for (Map.Entry<Object, Object> entry : cell.entrySet()) {
                Object key = entry.getKey();
                String name = (String) entry.getValue();
                // Replaces only the first character, so "+Cost" becomes "-Cost"; the rebuilt list
                // is cached again in place of the old one.
                name = "-" + name.substring(1);
                // JSON map keys come back as strings, hence the parse back to a column index.
                int keyNum = Integer.parseInt((String) key);
                plus.add(SpreadEasyInvoker.packedUpdateCellMap(row, keyNum, name));
                HashMap<Object, Object> map = Maps.newHashMap();
                map.put(key, name);
                plusCell2.add(map);
            }
        }
        List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
        for (Pair<Integer, Integer> pair : spanInfo) {
            // Each span's fold flag is keyed by its trailing columns, e.g. span (3,3) gives key
            // "[4, 5]"; removing it makes the next double click fold again.
            int[] array = new int[pair.p2 - 1];
            for (int i = 1; i < pair.p2; i++) {
                array[i - 1] = pair.p1 + i;
            }
            String key = Arrays.toString(array);
            getPageCache().remove(key);
        }


        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", plus);
        getPageCache().put(cacheKey, SerializationUtils.toJsonString(plusCell2));
    }


    /**
     * Locks the header ranges and then the whole data range; unlocking afterwards reopens rows
     * whose row-header members are incomplete so formulas can be set there. Reversing the order
     * would lock those rows again.
     */
    @Override
    protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
        // 锁表头区域
        RangeModel dataRange = getAreaRangeModel();
        List<RangeModel> headerRangeModels = TemplateVerification.getHeaderRangeModel(getEffectiveSheet(), dataRange);
        headerRangeModels.forEach(rangeModel -> {
            invoker.lockCell(rangeModel.getY_start(), rangeModel.getX_start(), rangeModel.getRowSize(), rangeModel.getColSize());
        });
        // 锁数据区域，行头维度成员不全的行解锁
        invoker.lockCell(dataRange.getY_start(), dataRange.getX_start(), dataRange.getRowSize(), dataRange.getColSize());
        Set<Integer> formulaAreaHasNoCompleteDimMemRowIndex = getCanSetFormulDataArea(dataRange);
        formulaAreaHasNoCompleteDimMemRowIndex.forEach(row -> {
            invoker.unlockCell(row, dataRange.getX_start(), 1, dataRange.getColSize());
        });
    }


    /**
     * Runs after the close confirmation: the sheet is exported for local keeping and the
     * close-confirm flag is removed.
     */
    @Override
    protected void callBackChangeConfrim(boolean periodCanNotSave) {
        invokeExportEvent();
        getPageCache().remove("isClosePageConfirm");
    }

    /**
     * 是否需要自动保存
     *
     * @return
     */
    @Override
    protected boolean needAutoSave() {
        // Auto-save is requested whenever isModified() reports true; refreshReport clears it and
        // afterSpreadEventHandle sets it.
        return isModified();
    }

    /**
     * 关闭页签弹提示
     *
     * @param e
     */
    @Override
    protected void showMessageBeoforeColose(BeforeClosedEvent e) {
        // Closing is cancelled and replaced by a confirm whose callback id is change_confirm; the
        // is_modify entry is dropped before asking.
        e.setCancel(true);
        cacheTrueOrFalseFlag("isClosePageConfirm", true);
        getPageCache().remove("is_modify");
        showConfirm(ResManager.loadKDString("工作底稿中存在草稿数据，是否需要导出到本地暂存？", "WorkPaperQueryAnalysisPlugin_0", "fi-bcm-formplugin", new Object[0]), "change_confirm");
    }

    /**
     * 隐藏/显示无数据行列日志
     *
     * @param opName
     * @param opDes
     */
    private void writeClearRestoreLog(String opName, String opDes) {
        TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String orgName = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), this.getCurrentOrgInfo().p1).getName();
        // Joins organisation, template number and name with single spaces, then appends the
        // description and the success status without spaces.
        String logs = String.format("%s %s %s%s%s", orgName, templateNumber, templateName, opDes, ResultStatusEnum.SUCCESS.getName());
        writeLog(opName, logs);
    }


    /**
     * 数据区中行头维度成员不全、可设置公式的行
     *
     * @param dataRange
     */
    private Set<Integer> getCanSetFormulDataArea(RangeModel dataRange) {
        // Returns the indexes of data-area rows whose row-header dimension members are incomplete;
        // with no row header the set is empty.
        Set<Integer> rows = new HashSet<>(16);
        Header rowHeader = getEffectiveSheet().getRowHeader();
        if (rowHeader != null) {
            List<String> dimNums = rowHeader.getDimNums();
            rowHeader.iteratorObjects(dataRange.getY_start(), dataRange.getY_end(), h -> {
                if (MDQADataQueryHelper.isNotCompleteDimMem(h, dimNums, true)) {
                    rows.add(h.getIndex());
                }
            });
        }
        return rows;
    }

    /**
     * 隐藏无数据的行和列
     */
    private void hideNoDataRowCol() {
        // Rows and columns with no data in the data area are collected; a cell counts as having
        // data when its text is not empty and, for a BigDecimal, it is not zero, so a column of
        // zeros is hidden.
        Set<Integer> hideRow = new HashSet<>(16);
        Set<Integer> hideCol = new HashSet<>(16);
        MultiDimQAStyleService.collectNoDataRowOrCol(this.getEffectiveSheet(), getAreaRangeModel(), hideRow, hideCol, cell -> {
            if (cell.getValue() != null && StringUtils.isNotEmpty(cell.getValue().toString())) {
                if (cell.getValue() instanceof BigDecimal) {
                    return ((BigDecimal) cell.getValue()).compareTo(BigDecimal.ZERO) != 0;
                } else {
                    return true;
                }
            }
            return false;
        }, false);
        if (!hideRow.isEmpty()) {
            // The row list replaces the old one, while new hidden columns are merged with those
            // already cached so folded columns stay hidden.
            this.getPageCache().put(getCacheKey(CACHE_HIDEROW), SerializationUtils.toJsonString(hideRow));
        }
        if (!hideCol.isEmpty()) {
            String cacheKey = getCacheKey(CACHE_HIDECOL);
            String col = getPageCache().get(cacheKey);
            if (col != null) {
                List<Integer> oldHideCol = SerializationUtils.fromJsonString(col, List.class);
                hideCol.addAll(oldHideCol);
            }
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(hideCol));
        }

        // Both calls run even with empty arrays, then the client hides the collected rows and
        // columns.
        int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
        int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
        SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", row, false);
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", col, false);
    }

    /**
     * 从page缓存中获取列集合
     *
     * @return
     */
    private List<Column> getColumnListFromCache() {
        // Returns an empty list when no column list is cached, which yields no fold spans and no
        // formula columns.
        String cache = getPageCache().get(getCacheKey(COLUMN_LIST));
        if (StringUtils.isNotEmpty(cache)) {
            return (List<Column>) SerializationUtils.deSerializeFromBase64(cache);
        }
        return new ArrayList<>();
    }


    /**
     * 底稿数据处理
     */
    @Override
    public void dealSpreadManagerForWp() {
        // Prepares the current tab's spread model: the template's model id goes to the page cache,
        // size checks are turned off on the first sheet, and the helper builds the work-paper
        // layout with the current display types before the tab manager is cached.
        ReportTabModel reportTabModel = super.getCurrentTabModel();
        TemplateModel templateModel = reportTabModel.getTemplateModel();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        SpreadManager spreadManager = reportTabModel.getSpreadModel();
        spreadManager.getBook().getSheet(0).setUnCheckSize(true);
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(this, "report", templateModel, spreadManager);
        workPaperQueryHelper.setOrgDisplayType(getOrgDisPlay());
        workPaperQueryHelper.setRowColDimensionDisplayType(getDimMemberDisplayTypeEnum(false));
        workPaperQueryHelper.initSMForWp();
        templateModel = workPaperQueryHelper.getTemplate();
        spreadManager = workPaperQueryHelper.getSm();
        //数据保存到缓存中
        this.cacherReportTabManager();
    }


    /**
     * 刷新报表数据
     */
    @Override
    protected void refreshReport() {
        // Nothing is refreshed until every filter condition is filled in.
        if (!checkFilterConditionIsAllFilled()) return;
        MDQADataQueryHelper.refreshData(this.getSpreadModel(), this.getModelNumber(), getOrgRelaMembSupplier());
        // Debit/credit columns are handled before formulas so newrptinfo and Excel formulas see
        // the refreshed values; the modified state is cleared last.
        handleDebitCreditColum();
        calculateNewrptinfoFormulas();
        setModified(false);
    }

    private DimensionMemberDisplayTypeEnum getOrgDisPlay() {
        return getDimMemberDisplayTypeEnum(true);
    }

    /**
     * 双击折叠区表头：展开或折叠列
     *
     * @param row
     * @param col
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        // Only a header cell of a fold span reacts; other locked cells are ignored.
        if (isInFoldArea(row, col)) {
            List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
            for (Pair<Integer, Integer> pair : spanInfo) {
                // A span covers columns p1 to p1+p2-1; the first column stays as header and the
                // rest are folded, e.g. span (3,3) toggles columns 4 and 5.
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    //展开或折叠--获取logo是否可见--更改--》获取到这列--划分大小--》然后调隐藏
                    int[] array = new int[pair.p2 - 1];
                    for (int i = 1; i < pair.p2; i++) {
                        array[i - 1] = pair.p1 + i;
                    }
                    // The cached flag is the visibility to apply now: it is false at first, so the
                    // first double click hides the columns and cacheVisiable then flips the flag.
                    boolean isVisiable = getVisiable(array);
                    String cacheHideColKey = getCacheKey(CACHE_HIDECOL);
                    String hidecolStr = getPageCache().get(cacheHideColKey);
                    List<Integer> hidecol = Lists.newArrayList();
                    if (StringUtils.isNotEmpty(hidecolStr)) {
                        hidecol = SerializationUtils.fromJsonString(hidecolStr, List.class);
                    }
                    List<Integer> arrayList = Arrays.stream(array).boxed().collect(Collectors.toList());

                    //更新hidecolStr
                    if (!isVisiable) {
                        hidecol.addAll(arrayList);
                    } else {
                        hidecol.removeAll(arrayList);
                    }
                    getPageCache().put(cacheHideColKey, SerializationUtils.toJsonString(hidecol));

                    SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", array, isVisiable);
                    cacheVisiable(array);
                    changePlusCellSymbol(pair, isVisiable, row);
                    // 如果hidecol有需要非隐藏的，再去掉隐藏列
                    String colstr = getPageCache().get(cacheHideColKey);
                    if (StringUtils.isNotEmpty(colstr)) {
                        List<Integer> hideCol = SerializationUtils.fromJsonString(colstr, List.class);
                        // If the span's header column is itself in the hidden list it is shown
                        // again, so a folded group keeps its header visible.
                        if (hideCol.contains(pair.p1)) {
                            SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", new int[]{pair.p1}, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 加个标志位是在page缓存中
     *
     * @param array
     */
    private void cacheVisiable(int[] array) {
        // Stores the opposite of the current flag under the span key, e.g. "[4, 5]", so each
        // double click alternates hide and show.
        String key = Arrays.toString(array);
        cacheTrueOrFalseFlag(key, !getVisiable(array));
    }

    private boolean getVisiable(int[] array) {
        String key = Arrays.toString(array);
        return isTrueFlagInCache(key);
    }

    /**
     * 是否是折叠区域的head
     *
     * @param row
     * @param col
     * @return
     */
    private boolean isInFoldArea(int row, int col) {
        // Uses the first area range of the template; the fold header row is one above the row
        // coordinate of its start position.
        AreaRangeEntry areaRangeEntry = getTemplateModel().getAreaRangeEntries().get(0);
        Point point = ExcelUtils.pos2Point(areaRangeEntry.getStartPosition());
        if (point.y - 1 == row) {
            List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
            for (Pair<Integer, Integer> pair : spanInfo) {
                if (pair.p1 <= col && pair.p1 + pair.p2 > col) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Setting needCheckPerm here makes the first client value push on page load apply template
        // permission styling.
        ThreadCache.put("needCheckPerm", true);//页面加载，需要进行模板权限校验
        if (isMockCreateNewData()) {
            return;
        }
        // The form must be opened with a serialized report postman; without it loading stops with
        // an exception.
        String postmanSerial = (String) getFormCustomParam("reportpostman");
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);
        // Hides the copy, cut and clear-contents entries from the spreadsheet context menu.
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.copy, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.cut, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                Boolean.TRUE));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);
        WorkPaperUtil.updateOrgDisplay(this.getView(), this.getOrgDisPlay());
    }

    @Override
    protected boolean isView() {
        return true;
    }

    @Override
    protected boolean isReportStyleShow() {
        return true;
    }


    /**
     * 更改正负号的显示
     *
     * @param pair
     */
    private void changePlusCellSymbol(Pair<Integer, Integer> pair, boolean isVisiable, int row) {
        // Finds the first cached fold-sign map with an entry for the span's header column and
        // sends one update: "-" when the columns are now shown, "+" when folded; only the first
        // character is replaced.
        List<Map<Object, Object>> plusCell =
                SerializationUtils.fromJsonString(this.getPageCache().get(getCacheKey(CACHE_PLUSCELL)), List.class);
        for (Map<Object, Object> cell : plusCell) {
            String name = (String) cell.get(String.valueOf(pair.p1));
            if (name != null) {

                if (isVisiable) {
                    name = "-" + name.substring(1);
                } else {
                    name = "+" + name.substring(1);
                }
                List<Map<String, Object>> plus = new ArrayList<>(16);
                plus.add(SpreadEasyInvoker.packedUpdateCellMap(row, pair.p1, name));
                SpreadClientInvoker
                        .invokeUpdataValueMethod(this.getClientViewProxy(), "report", plus);
                return;
            }
        }
    }

    /**
     * 锁定表td区域不能编辑
     * 报表和基础描述页面样式
     */
    @Override
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        // Marks the sheet as locked in the page cache and sends header and data-area locking in
        // one batch.
        this.getPageCache().put("locksheet", "true");
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.setBatch(true);
        this.lockDataAreaRange(invoker);
        invoker.startToInvoke();
    }

    /**
     * // 改变单元格操作在统一的UpdateClientSpreadValues方法中进行
     */
    @Override
    public void updateClientSpreadValues() {
        // Only cells in the data area that are flagged as changed are sent; their flag is reset so
        // the next call sends just newer changes.
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        RangeModel rangeModel = getAreaRangeModel();
        getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> {
            if (cell != null && cell.isChangeVal()) {
                cell.setChangeVal(false);
                cellValues.add(
                        SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            }
        });
        // Values are scaled to the display unit before they reach the client, while the
        // server-side cells keep full amounts.
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker
                    .invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        // Zero values stay visible on the client.
        SpreadClientInvoker.invokeHideZeroMethod(this.getClientViewProxy(), "report", false);
        // needCheckPerm模板，模型
        if (ThreadCache.exists("needCheckPerm")) {
            noPermControl();
            ThreadCache.remove("needCheckPerm");
        }
        cacheSpreadModel();
    }

    private void noPermControl() {
        // Model managers see all data; other users get unit-data styling from the query-analysis
        // style handler.
        if (!MemberPermHelper.isModelManager(getModelId())) {
            MDQueryAnalysisStyleHandle styleHandle = new MDQueryAnalysisStyleHandle(this.getView(), this.getSpreadKey(), this.getModelId(), this.getEffectiveSheet(), this.getPageViewMember());
            styleHandle.unitDataControl();
        }
    }

    @Override
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        if (CollectionUtils.isEmpty(cellsUpdate)) {
            return;
        }
        Sheet sheet = getEffectiveSheet();
        int unitSize = this.getReportUnitInfo();
        // A unit exponent of 0 means no scaling, so values go out unchanged.
        if (unitSize == 0) {
            return;
        }
        // Dividing by a power of ten always ends in a finite decimal, so divide without a rounding
        // mode is exact; e.g. exponent 4 turns 1234500 into 123.45.
        final BigDecimal unit = BigDecimal.TEN.pow(unitSize);
        // The data-type map is refreshed first because getCellDataType reads it for each cell.
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), getTemplateModel());
        cellsUpdate.forEach(cellData -> {
            Object value = cellData.get(SpreadProperties.UpdataValueMethod.V.k());
            if (value != null && StringUtils.isNotEmpty(value.toString()) && new Variant(value.toString()).isNumeric()) {
                int row = (int) cellData.get(SpreadProperties.UpdataValueMethod.R.k());
                int col = (int) cellData.get(SpreadProperties.UpdataValueMethod.C.k());
                Cell cell = sheet.getCell(row, col);
                // Only numeric values of cells whose type is DEFAULT or CURRENCY are divided;
                // numeric strings are parsed to BigDecimal first.
                if (unitDataTypeEnums.contains(getCellDataType(cell, false))) {
                    if (value instanceof String) {
                        cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                    } else {
                        cellData.put("v", ((BigDecimal) value).divide(unit));
                    }
                }
            }
        });
    }

    @Override
    public boolean isChangeUnitType(Cell cell) {
        return unitDataTypeEnums.contains(this.getCellDataType(cell, false));
    }

    @Override
    protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
        RangeModel rangeModel = getAreaRangeModel();
        Set<Integer> formulaColIndexs = getFormulaColIndexs();
        // Cells outside the data area or in a formula column count as text, so they are never
        // unit-scaled.
        if (!rangeModel.checkIsInArea(cell) || formulaColIndexs.contains(cell.getCol())) {
            return DataTypeEnum.TXT;
        }
        DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(),
                getSpreadModel(), dataTypeMap, isDetail, true);

        // CURRENCY is reported as DEFAULT; a TXT cell with a value has that value converted to a
        // string in place on the server sheet.
        if (DataTypeEnum.DEFAULT != dataType && DataTypeEnum.CURRENCY != dataType) {
            if (DataTypeEnum.TXT == dataType && cell.getValue() != null) {
                cell.setValue(String.valueOf(cell.getValue()));
            }
        } else {
            return DataTypeEnum.DEFAULT;
        }
        return dataType;
    }

    /**
     * Joins the selected tab key and the suffix with an underscore, e.g. tab "t1" and "hidecol"
     * give "t1_hidecol".
     */
    public String getCacheKey(String suffix) {
        String tabid = this.getPageCache().get("tabkey_selected");
        return String.join("_", tabid, suffix);
    }

    /**
     * The data range is computed once per tab and cached as text, then rebuilt from that text
     * until deleteHideCache removes it.
     */
    private RangeModel getAreaRangeModel() {
        String cacheKey = getCacheKey("getAreaRangeModel");
        if (StringUtils.isNotEmpty(cacheKey) && getPageCache().get(cacheKey) != null) {
            return new RangeModel(getPageCache().get(cacheKey));
        }
        RangeModel rangeModel = AnalyticsSolutionHelper.getDataRangeModel(getSpreadModel());
        if (StringUtils.isNotEmpty(cacheKey)) {
            this.getPageCache().put(cacheKey, rangeModel.toString());
        }
        return rangeModel;
    }

    /**
     * Formula column indexes come from the cached column list and are cached byte-serialized per
     * tab until deleteHideCache removes them.
     */
    private Set<Integer> getFormulaColIndexs() {
        String cacheKey = getCacheKey("getFormulaColIndexs");
        if (StringUtils.isNotEmpty(cacheKey) && getPageCache().get(cacheKey) != null) {
            return (Set<Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(cacheKey));
        }
        Set<Integer> formulaColIndex = new HashSet<>(16);
        this.getColumnListFromCache().forEach(c -> {
            if (c.hasFormula()) {
                formulaColIndex.add(c.getColIndex());
            }
        });
        if (StringUtils.isNotEmpty(cacheKey)) {
            this.getPageCache().put(cacheKey, ObjectSerialUtil.toByteSerialized(formulaColIndex));
        }
        return formulaColIndex;
    }


    @Override
    public void updateClientValuesWhenUnitChange() {
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        // getReportUnitInfo gives the unit exponent and getCurrencyScale the number of decimals
        // kept.
        int unit = this.getReportUnitInfo();
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), getTemplateModel());
        int scale = getCurrencyScale();
        Variant right = Variant.getTenPow(unit);
        Set<Integer> formulaCols = this.getFormulaColIndexs();
        getEffectiveSheet().iteratorRangeCells(getAreaRangeModel(), cell -> {
            // Formula columns and empty cells are skipped; every other cell is resent, scaled or
            // not.
            if (!formulaCols.contains(cell.getCol()) && cell.getValue() != null) {
                Variant value = cell.getVariant();
                Object newVal = value.getValue();
                if (value != null && value.isNumeric() && this.isChangeUnitType(cell)) {
                    // Numbers and numeric strings are both divided.
                    newVal = new Variant(value).divide(right).toBigDecimal().setScale(scale + unit, RoundingMode.HALF_UP);
                }
                cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(cell.getRow(), cell.getCol(), newVal));
            }
        });
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
            // Permission styling is reapplied only when some values were sent.
            this.noPermControl();
        }
        SpreadClientInvoker.invokeHideZeroMethod(this.getClientViewProxy(), "report", false);
    }

    @Override
    protected void afterRefreshData() {
    }


    /**
     * 按成员编码查询实体成员并取其生效的组织名称
     *
     * @param dimMember
     * @return
     */
    @Override
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", getModelId());
        qfBuilder.add("dimension.number", "=", "Entity");
        String memberNum = dimMember.getNumber();
        // A parent_child number such as "P_C" filters on parent P and member C; a plain number
        // with an underscore uses the part after the first underscore, e.g. "X_Y" becomes "Y".
        String par_SonNum = dimMember.getPar_SonNum();
        if (!StringUtil.isEmptyString(par_SonNum)) {
            String[] nums = par_SonNum.split("_");
            qfBuilder.add("parent.number", "=", nums[0]);
            qfBuilder.add("number", "=", nums[1]);
        } else if (dimMember.getNumber().contains("_")) {
            memberNum = memberNum.split("_")[1];
            qfBuilder.add("number", "=", memberNum);
        } else {
            qfBuilder.add("number", "=", memberNum);
        }
        // The entity member found is passed with the model, year and period to get the
        // organisation name that is in effect for that period.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "dimension.name,number,name", qfBuilder.toArray());
        return EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
    }


    @Override
    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        // Returns null for every filter map.
        return null;
    }

    @Override
    protected boolean isCommonFilterInPV(String ctrlKey) {
        return true;
    }

    @Override
    protected void handleDebitCreditColum() {
        // After the helper rebuilds debit/credit columns, its spread manager is cached in place of
        // the current one.
        WorkPaperQueryHelper workPaperQueryHelper = new WorkPaperQueryHelper(WorkPaperQueryAnalysisPlugin.this, "report", this.getTemplateModel(), this.getSpreadModel());
        workPaperQueryHelper.handleDebitCreditColum();
        this.cacheSpreadModel(workPaperQueryHelper.getSm());

    }

    /**
     * 获取当前单元格识别到的维度成员
     *
     * @param cell
     * @return
     */
    @Override
    protected Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        // Resolves the cell against both headers and the page view members; the
        // dimension-to-member map is returned, or an empty map when no cell info is found.
        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), getEffectiveSheet().getRowHeader(),
                getEffectiveSheet().getColHeader(), cell.getRow(), cell.getCol(),
                WorkPaperUtil.getPageViewMember(getSpreadModel()), false, null, null, isParSon, false, getAreaRangeModel());
        if (MapUtils.isNotEmpty(cellInfo)) {
            return (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber");
        }
        return new HashMap<>(16);
    }


    /**
     * 获取成员信息
     *
     * @param hideNotify
     * @param supportExtInfo
     * @return
     */
    @Override
    protected Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
        SpreadSelector selector = this.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // Uses the top-left cell of the current selection; with no info a tip is shown unless
        // hideNotify is set, and null is returned.
        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), this.getEffectiveSheet(), r, c, WorkPaperUtil.getPageViewMember(getSpreadModel()), getAreaRangeModel());
        if (MapUtils.isEmpty(cellInfo)) {
            if (!hideNotify) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            return null;
        }
        return cellInfo;
    }

    /**
     * 根据动态对象维度id和维度普通成员map
     *
     * @return
     */
    private Map<String, DynamicObject> getDimMemDyoForLinkData() {
        // Only the scenario, year and period page members are looked up, each by number within the
        // current model in that dimension's entity.
        Map<String, DynamicObject> map = new HashMap<>(16);
        Set<String> dimSet = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
        QFilter qFilter = new QFilter("model", "=", getModelId());
        WorkPaperUtil.getPageViewMember(getSpreadModel()).forEach((k, v) -> {
            if (dimSet.contains(k)) {
                map.put(k, QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(k), "id,number,name", new QFilter[]{qFilter, new QFilter("number", "=", v)}));
            }
        });
        return map;
    }

    /**
     * 联查选中单元格的工作底稿明细
     */
    @Override
    public void linkData() {
        String result = ResManager.loadKDString("联查成功", "MultiDimQueryAnalysisPlugin_39", FI_BCM_FORMPLUGIN, new Object[]{});
        // The log records success unless opening the trace view returns false.
        if (!DataTraceHelper.openDataTraceFromHeaderMode(getModelId(), this.getEffectiveSheet(), this.getView(), this.getDimMemDyoForLinkData(), WorkPaperUtil.getPageViewMember(getSpreadModel()),
                this.getSpreadSelector(), ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel())) {
            result = ResManager.loadKDString("联查失败", "WorkPaperQueryAnalysisPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        this.writeLog(ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]), result);
    }

    /**
     * 联查数据来源
     */
    @Override
    public void linkDataSource() {
        DataTraceHelper.openLinkDataSource(getModelId(), this.getEffectiveSheet(), this.getView(), this.getDimMemDyoForLinkData(),
                WorkPaperUtil.getPageViewMember(getSpreadModel()), this.getSpreadSelector(), ResManager.loadKDString("工作底稿：联查明细来源", "WorkPaperQueryAnalysisPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel());
    }


    /**
     * 即席查询特殊分析：联查拓展数据
     */
    @Override
    public void linkExtData() {
        // Same flow as linkData but opens the extended data trace, logged under the same operation
        // name.
        String result = ResManager.loadKDString("联查拓展数据成功", "WorkPaperQueryAnalysisPlugin_6", FI_BCM_FORMPLUGIN, new Object[]{});
        if (!DataTraceHelper.openExtDataTrace(getModelId(), this.getEffectiveSheet(), this.getView(), this.getDimMemDyoForLinkData(),
                WorkPaperUtil.getPageViewMember(getSpreadModel()), this.getSpreadSelector(), ResManager.loadKDString("工作底稿：联查拓展数据", "WorkPaperQueryAnalysisPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), getAreaRangeModel())) {
            result = ResManager.loadKDString("联查拓展数据失败", "WorkPaperQueryAnalysisPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        this.writeLog(ResManager.loadKDString("联查", "MultiDimQueryAnalysisPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]), result);
    }


    @Override
    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        // Builds the selected cell's description with "：" between dimension and member and "，"
        // between pairs, then sets the data source from the dimension-to-member map.
        Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(getModelId(), this.getEffectiveSheet().getRowHeader(),
                this.getEffectiveSheet().getColHeader(), getSelectorStartRow(), getSelectorStartCol(), WorkPaperUtil.getPageViewMember(getSpreadModel()), true, "：", "，", false, true, getAreaRangeModel());
        if (MapUtils.isNotEmpty(cellInfo)) {
            if (cellInfo.get("infoText") != null)
                statusBarModel.setCellNameStr(cellInfo.get("infoText").toString());
            Map<String, String> combo = MDQADataQueryHelper.getValue(cellInfo, "dimNumber2MembNumber", new HashMap<>());
            if (MapUtils.isNotEmpty(combo))
                statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(getModelId()), combo)));
        }
        this.invokeSetDisplayContentMethod(statusBarModel);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Passes the flag set by the update handlers on to the form's modified state after each
        // spread event.
        if (isModified) {
            setModified(true);
        }
    }

    @Override
    protected void invokeUpdateFormula(NotifyEvent e) {
        // Once a change is seen no further checks are needed; otherwise the updated cell's change
        // flag decides.
        if (isModified) {
            return;
        }
        Cell cell = (Cell) e.getSource();
        if (cell.isChangeVal()) {
            isModified = true;
        }
    }

    /**
     * These single-value hooks override the base handling with empty bodies, so no work is done
     * before or after a single update.
     */
    @Override
    protected void beforeUpdateValue(NotifyEvent notifyEvent) {
    }

    @Override
    protected void beforeUpdateMultiValue(NotifyEvent notifyEvent) {
    }

    @Override
    protected void afterUpdateValue(NotifyEvent notifyEvent) {
    }

    @Override
    protected void afterUpdateMultiValue(NotifyEvent notifyEvent) {
        if (isModified) {
            return;
        }
        // Any posted cell whose server-side cell is flagged as changed marks the sheet modified,
        // and the scan stops at the first one.
        for (LinkedHashMap<String, Object> value : ((SpreadPostDataInfo) notifyEvent.getSource()).getValues()) {
            Integer r = (Integer) value.get("r");
            Integer c = (Integer) value.get("c");
            if (this.getEffectiveSheet().getCell(r, c).isChangeVal()) {
                isModified = true;
                break;
            }
        }
    }

    /**
     * Adding or removing rows triggers no handling here.
     */
    @Override
    protected void invokeAddOrRemove(NotifyEvent e) {
    }

    @Override
    protected void invokeCellSelect(NotifyEvent e) {
        // Selecting a cell refreshes the status bar with that cell's members and data source.
        this.setReportStausBar(e);
    }
}
