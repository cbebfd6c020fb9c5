package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

import org.apache.commons.compress.utils.Sets;

/**
 * Spreadsheet adjustment form that opens check reports for the selected entries, recalculates
 * formula rows per group, refreshes exchange-rate differences and handles confirm callbacks.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {




    /**
     * The button text is "Show" or "Hide" (chosen by btnKeyShow) followed by the column label;
     * unknown keys get no label.
     */
    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        String btnName = "";
        switch (btnKey) {
            case "btn_showcalcount":
                btnName += ResManager.loadKDString("备注列", "RptAdjustOffsetPlugin_59", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_showsamecolmun":
                // The same-dimension button counts as shown only while no dimension column is
                // hidden; the text below still follows the btnKeyShow argument.
                setBtnKeyShow("btn_showsamecolmun", getAreaPositionManger().createOrGetColmunMap().values().stream().filter(colmun -> colmun.getDim() != null).noneMatch(Colmun::isHidden));
                btnName += ResManager.loadKDString("相同维度列", "RptAdjustOffsetPlugin_60", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text",
                new LocaleString(
                        (btnKeyShow ? ResManager.loadKDString("隐藏", "RptAdjustOffsetPlugin_62", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("显示", "RptAdjustOffsetPlugin_61", "fi-bcm-formplugin", new Object[0])) + btnName)));

    }

    /**
     * Collects entry ids from the group-number column of the touched rows, then maps them to check
     * record ids.
     */
    private void openCheckDetailPage() {
        Set<Long> recordIds = new HashSet<>(16);
        List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
        Set<Long> entryIds = new HashSet<>(16);
        Sheet sheet = getEffectiveSheet();
        Integer groupNumColIndex = getAreaPositionManger().getColIndexBySign("groupnum");

        // With no explicit selection, falls back to the selector's start..end row range; negative
        // rows are skipped.
        if (CollectionUtils.isEmpty(selections)) {
            for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
                if (row >= 0) {
                    Cell cell = sheet.getCell(row, groupNumColIndex);
                    if (cell == null || cell.getUserObject("adjustDataInfo") == null)
                        continue;
                    Map info = (Map) cell.getUserObject("adjustDataInfo");
                    // Entry id 0 means the row has no saved entry and is ignored.
                    if (info != null && LongUtil.toLong(info.get("id")).longValue() != 0L)
                        entryIds.add(LongUtil.toLong(info.get("id")));
                }
            }
        } else {
            for (Map<String, Integer> selection : selections) {
                for (int row = selection.get("row").intValue(); row < selection.get("row").intValue() + selection.get("rowCount").intValue(); row++) {
                    // The column loop only revisits the same row's group cell; the Set absorbs the
                    // duplicates.
                    for (int col = selection.get("col").intValue(); col < selection.get("col").intValue() + selection.get("colCount").intValue(); col++) {
                        if (col >= 0 && row >= 0) {
                            Cell cell = sheet.getCell(row, groupNumColIndex);
                            if (cell == null || cell.getUserObject("adjustDataInfo") == null)
                                continue;
                            Map info = (Map) cell.getUserObject("adjustDataInfo");
                            if (info != null && LongUtil.toLong(info.get("id")).longValue() != 0L)
                                entryIds.add(LongUtil.toLong(info.get("id")));
                        }
                    }
                }
            }
        }
        // If no selected row carries a saved entry, every check record linked to the whole
        // adjustment is used instead.
        if (entryIds.isEmpty()) {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elim.id", "=", Long.valueOf(getAdjustModel().getId()))));
        } else {
            recordIds.addAll(getCheckRecordIdsByMapping(new QFilter("elimentry.id", "in", entryIds)));
        }
        if (recordIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            openCheckDetailPage(new ArrayList(recordIds));
        }
    }

    private void openCheckDetailPage(List<Long> ids) {
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = getView().getMainView(), parentView = getView().getParentView();
        // The page id depends on the joined ids' hash, so opening the same record set again reuses
        // the existing tab instead of opening a new one.
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + getUserId() + "_" + obId.hashCode();
        // A new tab is opened when there is no main view, no open tab with this id, or no parent
        // view.
        if (mainPageView == null || mainPageView.getView(pageId) == null || parentView == null) {
            mainPageView = (mainPageView == null) ? getView() : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", getModelId());
            param.setCustomParam("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
            // Root permission is checked per model for the current request user and passed to the
            // detail page.
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            param.setCustomParam("KEY_ISROOT", isAdmin);
            param.setCustomParam("cslschemeId", UserSelectUtil.getF7SelectId(getView(), "cslscheme"));
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", getAdjustModel().getScenarioId());
            param.setCustomParam("KEY_YEAR_ID", getAdjustModel().getYearId());
            param.setCustomParam("KEY_PERIOD_ID", getAdjustModel().getPeriodId());
            CheckParam checkParam = new CheckParam(Pair.onePair(getModelId(), MemberReader.findModelNumberById(getModelId())), Pair.onePair(getAdjustModel().getScenarioId(), MemberReader.findScenaMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getScenarioId())).getNumber()), Pair.onePair(getAdjustModel().getYearId(), MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getYearId())).getNumber()), Pair.onePair(getAdjustModel().getPeriodId(), MemberReader.findPeriodMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getPeriodId())).getNumber()), Pair.onePair(getAdjustModel().getMergeId(), MemberReader.findEntityMemberById(Long.valueOf(getModelId()), Long.valueOf(getAdjustModel().getMergeId())).getNumber()), null, true, true, null, "all", null, CheckCreateTypeEnum.CHECKADJUST_CREATE);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("showstyle", "numbername");
            if (parentView == null) {
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }
        if (ids != null && ids.size() > 0) {
            writeLog(OpItemEnum.DETIALREPORT.getName(), ids.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
        }
    }

    /**
     * Two-step lookup: mapping rows of the check-record biz type give linkid values that are check
     * record entry-row ids, and the result is their parent record ids. Returns an empty set when
     * either query finds nothing.
     */
    private Set<Long> getCheckRecordIdsByMapping(QFilter qFilter) {
        Set<Long> recordIds = new HashSet<>(16);
        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elimentry.id,linkid", new QFilter[]{new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()), qFilter});
        if (mappings == null || mappings.isEmpty()) {
            return recordIds;
        }
        QFilter qfCheck = new QFilter("entryentity.id", "in", mappings.stream().map(e -> e.getLong("linkid")).collect(Collectors.toSet()));
        DynamicObjectCollection records = QueryServiceHelper.query("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
        if (records == null || records.isEmpty()) {
            return recordIds;
        }

        recordIds.addAll(records.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

        return recordIds;
    }

    /**
     * Recomputes formula rows per group: rows are grouped by their group-number text, rules are
     * evaluated in one batch, and each group's BN() row gets the group's debit/credit difference.
     */
    private void recollectdata() {
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer groupIndex = (Integer) createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell groupCell = null;
        String ruleexpr = null;
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(Long.valueOf(getAdjustModel().getModelId())), Long.valueOf(getAdjustModel().getModelId()), Long.valueOf(getAdjustModel().getYearId()), Long.valueOf(getAdjustModel().getPeriodId()), Long.valueOf(getAdjustModel().getScenarioId()));
        CalculateService calcService = new CalculateService(calContext);
        // Row 0 is never read; empty and separator rows are skipped.
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row))
                continue;
            groupCell = getEffectiveSheet().getCell(row, groupIndex.intValue());
            ruleexpr = (String) groupCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(groupCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                // The returned ExpressStatus is only evaluated after batchCalculate below, so all
                // expressions are registered first.
                value = calcService.addCalculateExpress(ruleexpr);
            }
            // Guava tables reject null values, so a row without a value is stored as 0.
            calTable.put(groupCell.getValue() + "", Integer.valueOf(row), (value == null) ? Integer.valueOf(0) : value);
        }

        calcService.batchCalculate();
        // Multi-currency saves write to the pre-conversion debit/credit columns.
        Integer deIndex = (Integer) createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        Integer ceIndex = (Integer) createOrGetIndexMap().get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");
        // AtomicReference lets the lambda update the target column. It is set from each row's
        // debit cell before the BN() check, so the balancing row ends in the column chosen for the
        // last row visited in its group.
        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                BigDecimal cellValue = getAdjustSheetHandler().getCellValue(rowData.getKey().intValue(), deIndex, BigDecimal.class);
                if (cellValue != null && BigDecimal.ZERO.compareTo(cellValue) != 0) {
                    realIndex.set(deIndex);
                } else {
                    realIndex.set(ceIndex);
                }
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                    // The balancing row's own amounts are left out of the sums it must balance.
                    continue;
                }
                if (valueOb instanceof ExpressStatus) {
                    valueOb = InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus) valueOb));
                    if (valueOb == null)
                        valueOb = BigDecimal.ZERO;
                    summoryDataTable.put(rowData.getKey(), realIndex.get(), valueOb);
                    // Each evaluated row is flushed and the table cleared right away, before the
                    // sums below read the sheet, so the final call only carries balancing rows.
                    handleMutiUpdateSummuryValue(summoryDataTable);
                    summoryDataTable.clear();
                }
                debitSum = debitSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey().intValue(), deIndex.intValue()).getValue()));
                creditSum = creditSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey().intValue(), ceIndex.intValue()).getValue()));
            }

            if (blRow != null) {
                // Worked example: debits 100 and credits 40 give 60 when the BN() row's debit cell
                // is null, otherwise -60.
                summoryDataTable.put(blRow, realIndex.get(), (getEffectiveSheet().getCell(blRow.intValue(), deIndex.intValue()) == null) ? debitSum.subtract(creditSum) : debitSum.subtract(creditSum).negate());
            }
        });
        handleMutiUpdateSummuryValue(summoryDataTable);
    }

    /**
     * Requires the page cache to hold KEY_MODEL_ID as a numeric string.
     */
    private void adddiffentry() {
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        // The rate difference is calculated only for an adjustment already stored and a model that
        // uses entry exchange rates.
        if (QueryServiceHelper.exists("bcm_rptadjust", Long.valueOf(getAdjustModel().getId())) && isEntryExchangeRate) {
            OperationResult op = AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Sets.newHashSet(new Long[]{getAdjustModel().getId()}));
            // A failure that affected no bills is treated as success.
            if (!op.isSuccess() && op.getBillCount() != 0) {
                ShowOperationMsgUtil.showOperationResultMulti(op, ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), getView(), null);
            } else {
                // Clearing the cached spread JSON makes buildSpreadData rebuild the sheet from
                // stored data, which now includes the new difference entries.
                getAdjustModel().setSpreadJson(null);
                buildSpreadData();
                getView().showSuccessNotification(ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                setModifyStatus(false);

            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Reloads header fields from the stored record; if the record no longer exists, the form is
     * left unchanged.
     */
    private void refreshBaseData() {
        QFilter qf = new QFilter("id", "=", Long.valueOf(getAdjustModel().getId()));
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        if (adjust != null) {
            IDataModel model = getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", Long.valueOf(adjust.getLong("templatecatalog.id")));
            model.setValue("description", adjust.getString("description"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        switch (messageBoxClosedEvent.getCallBackId()) {
            // 刷新数据
            case "refreshSpreadData":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    refresh();
                }
                break;

            // The rate-difference calculation runs on both answers. On Yes the edits are validated
            // and saved first, because the calculation works on the stored adjustment; on No
            // unsaved edits are not included.
            case "save_comfirm_adddiffentry":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // 点击是，先保存再计算汇差
                    spreadValidate("btn_save");
                    this.invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                    setModifyStatus(false);
                }
                adddiffentry();
                break;
            case "addEntry_comfirm":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    // Yes replays the add-entry button click; any other answer only shows the
                    // split-screen view.
                    ItemClickEvent itemClickEvent = new ItemClickEvent(new Object(), "btn_addentry", "");
                    this.itemClick(itemClickEvent);
                } else {
                    this.showSpiltScreanView();
                }
                break;
            default:
                // Callback ids of the form "refreshSpreadData_<adjustId>" reload the form for that
                // adjustment id.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && messageBoxClosedEvent.getCallBackId().startsWith("refreshSpreadData_")) {
                    Long adjustId = LongUtil.toLong(messageBoxClosedEvent.getCallBackId().replace("refreshSpreadData_", ""));
                    BcmAdjustModel adjust = AdjustModelBuildServiceHelper.buildAdjustModel(adjustId);
                    // isLinkPage and selectOrgId come from the currently loaded model, the other
                    // parameters from the rebuilt one.
                    getView().getFormShowParameter().setCustomParam("isLinkPage", (ElimRptAdjSourceTypeEnum.LINK.getValue() + "").equals(getAdjustModel().getSourceType()));
                    getView().getFormShowParameter().setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(adjust.getId()));
                    getView().getFormShowParameter().setCustomParam("process", adjust.getProcess());
                    getView().getFormShowParameter().setCustomParam("selectOrgId", Long.toString(getAdjustModel().getMergeId()));
                    getView().getFormShowParameter().setCustomParam("templatecatalog", adjust.getTemplatecatalog());
                    getView().getFormShowParameter().setCustomParam("bussinessType", adjust.getBussnesstype());
                    getView().getFormShowParameter().setCustomParam("isRADJ", adjust.isRADJ());
                    getView().getFormShowParameter().setCustomParam("scenarioId", adjust.getScenarioId());
                    getView().getFormShowParameter().setCustomParam("yearId", adjust.getYearId());
                    getView().getFormShowParameter().setCustomParam("perioId", adjust.getPeriodId());
                    // The parameters are cached before refresh so that refresh reads the new
                    // values.
                    getView().cacheFormShowParameter();
                    refresh();
                }
                break;
        }

        // Runs after every callback, whatever the answer.
        doAfterSpreadEventHandle();
    }




}
