package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {


    /**
     * 保存拓展数据
     */
    private String saveExtArea(String message, SpreadManager sm) {
        // 计算拓展表公式
        EDFormulaUtil.calExtFormula(getModelNumber(), getSpreadModel());
        /**
         * 保存拓展表需要的临时数据
         */
        ExtDataHandleService service = new ExtDataHandleService();
        // Rows deleted since the last save, by original position. They must reach the service
        // before saveExtData. The cache entry is cleared after the refresh so the next save does
        // not replay them.
        String str = getPageCache().get("delExts");
        if (!StringUtils.isEmpty(str)) {
            service.setOriPos2DelRows(SerializationUtils.fromJsonString(str, Map.class));
        }
        Map<String, String> dataModelNum2CacheId = new HashMap<String, String>(16);
        String seriaStr1 = getPageCache().get("datamodel2datasetcacheid");
        if (StringUtils.isNotEmpty(seriaStr1)) {
            Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = SerializationUtils.fromJsonString(seriaStr1, Map.class);
            // The key is the template id followed directly by the main org id, with no separator.
            // For example, template 12 and org 345 give "12345". If there is no entry for that
            // key, the map passed to the saves below is null, not empty.
            dataModelNum2CacheId = orgtemp2ModelNum2CacheId.get(getTemplateModel().getId() + ""
                    + ((OrgRelaMembSupplier) getOrgRelaMembSupplier()).get_mainOrgId());
            if (dataModelNum2CacheId != null) {
                ThreadCache.put("datamodel2datasetcacheid", dataModelNum2CacheId);
            }
        }

        Set<String> lockAreas = new HashSet<>(16);
        Set<String> extModelNums = new HashSet<>(16);
        EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
        // 设置锁定区域
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                // 判断拓展数据模型是否被多个区域重复使用
                if (!extModelNums.add(positionInfo.getExtendInfo().getExtModelNumber())) {
                    getPageCache().put("calExtVFormula", "1");
                }
                if (extStyleHandle.isAreaLock(positionInfo)) {
                    // Locks are recorded by original area range, because the current range moves
                    // as rows are extended.
                    lockAreas.add(positionInfo.getOriginalAreaRange());
                }
            }
        }
        service.putLockAreas(lockAreas);
        // 保存拓展表数据
        service.saveExtData(sm, MemberReader.findModelSNumberById(getModelId()), this.getOrgRelaMembSupplier(),
                dataModelNum2CacheId);
        // 重新计算并保存拓展数据区，然后刷新拓展区域
        calculateAndSaveAllExtData(sm, service, dataModelNum2CacheId);
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(),
                "report", getView());
        viewHandle.setPlugin(this);
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(sm, viewHandle);
        modelHandle.refleshExt(getSpreadModel());
        getPageCache().remove("delExts");
        // If any area refers to a disabled extended model, this message replaces the one passed
        // in. Area names and model names are each joined with "、".
        if (!service.getMessage().isEmpty()) {
            message = String.format(ResManager.loadKDString(
                    "%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作，其他区域内容保存成功。", "AbstractMultiReportPlugin_830", "fi-bcm-formplugin",
                    new Object[0]), String.join("、", service.getMessage().keySet()),
                    String.join("、", service.getMessage().values()));
        }
        return message;
    }

    /**
     * 如果拓展区域包含非Excel公式，则在副本上计算一次并保存
     *
     * @param sm                   SpreadManager
     * @param service              ExtDataHandleService
     * @param dataModelNum2CacheId 数据模型编码到数据集缓存id的映射
     */
    private void calculateAndSaveAllExtData(SpreadManager sm, ExtDataHandleService service,
                                            Map<String, String> dataModelNum2CacheId) {
        // 1.校验区域是否包含非Excel公式，如果不是则不处理；如果是，进行标识
        Recorder<Boolean> isVFormula = new Recorder(false);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                // Cells are read from getEffectiveSheet(), not from sm. After the first non-Excel
                // formula sets the flag, the remaining cells are skipped.
                getEffectiveSheet().iteratorRangeCells(rangeModel, c -> {
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(c.getFormula())
                            && !isVFormula.getRecord()) {
                        if (!TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                            isVFormula.setRecord(true);
                        }
                    }
                });
            }
        }
        if (isVFormula.getRecord()) {
            // 2.序列化复制一个spreadmodel，避免影响当前报表
            String smJS = JsonSerializerUtil.toJson(sm);
            SpreadManager copysm = JsonSerializerUtil.toSpreadManager(smJS);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getPageCache());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, copysm, getTemplateModel(), viewHandle);
            // Multiplies the page-size setting so that one nextPageExtDataFloat call loads a whole
            // area. For example, a setting of 50 gives 5,000,000 rows. A setting above 21474
            // overflows int.
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()).intValue() * 100000);
            // 3.整表查询所有数据，以上下文环境为准 存到copy的sm里面去。
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), copysm, rangeModel.getY_start(),
                            rangeModel.getX_start(), getOrgRelaMembSupplier());
                }
            }
            // 4.对数据模型区数据进行加载标识，标识为需要重新计算的。
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    // Only the first column of each area is flagged. calExtFormula then
                    // recalculates from those flagged cells.
                    RangeModel firstColRange = new RangeModel(rangeModel.getX_start(), rangeModel.getX_start(),
                            rangeModel.getY_start(), rangeModel.getY_end());
                    copysm.getBook().getSheet(0).iteratorRangeCells(firstColRange, c -> {
                        c.setChangeVal(true);
                    });
                }
            }
            // 5.对 copy的sm 进行计算，会把changeVal=true的单元格的公式算出结果
            EDFormulaUtil.calExtFormula(getModelNumber(), copysm);
            // 6.保存拓展数据
            service.saveExtData(copysm, MemberReader.findModelSNumberById(getModelId()),
                    this.getOrgRelaMembSupplier(), dataModelNum2CacheId);
            // Closed only after the second save, which still uses the cached datasets.
            closeDataSetCache();
            // 7.把 copy的sm 计算后的值回写到 sm 的拓展行单元格
            getPageCache().put("calExtVFormula", "1");

            // Maps each extended area's original range to its range in the copy, which can be
            // longer once all rows are loaded. Collectors.toMap throws IllegalStateException if
            // two areas share an original range.
            Map<String, String> posOriRange2Range = copysm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getExtendInfo() != null).collect(Collectors.toMap(f -> f.getOriginalAreaRange(), v -> v.getAreaRange()));
            Sheet sheet = sm.getBook().getSheet(0);
            Sheet copySheet = copysm.getBook().getSheet(0);
            for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel copyRangeModel = new RangeModel(posOriRange2Range.get(positionInfo.getOriginalAreaRange()));
                    int i = rangeModel.getY_start();
                    int j = copyRangeModel.getY_start();
                    // Both loops stop before y_end and x_end. j walks the copy's rows in step with
                    // r, so the nth row of the displayed area takes its values from the nth row of
                    // the copy's area, in the same column. Only cells tagged "extrowSpkid" are
                    // overwritten.
                    for (int r = i; r < rangeModel.getY_end(); r++) {
                        for (int c = rangeModel.getX_start(); c < rangeModel.getX_end(); c++) {
                            Cell cell = sheet.getCell(r, c);
                            if (cell.getUserObject("extrowSpkid") != null)
                                cell.setValue(copySheet.getCell(j, c).getValue());
                        }
                        j++;
                    }
                }
            }
        }
    }

    /**
     * The first value is true when both Process and AuditTrail are in the filter. The second is
     * true only for an allowed combination of form, audit trail and process. bPmemberRight is set
     * only together with aTmemberRight, so the & equals bPmemberRight.
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean dimInPageOrView = false;
        boolean bPmemberRight = false;
        boolean aTmemberRight = false;
        // 当前过滤规则中，是否存在流程、审计跟踪
        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(this.getModelId());
        // These are audit-trail members whose data source is report entry.
        List<String> inputATNums = atDoc.stream().filter(at -> DataSourceEnum.REPORTENTRY.getOIndex().equals(at.getString("datasource")))
                .map(at -> at.getString("number")).collect(Collectors.toList());
        if (process != null && auditTrail != null) {
            dimInPageOrView = true;// 维度是否存在于当前页面、视图上
            String formID = this.getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);
            if (inputATNums.contains(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "CSTE".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "ERAdj".equals(process) || "CSTE".equals(process) ||
                        "CS".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }

            // This is a separate if, not an else, so it also applies after the first branch when
            // "CWP" is an input audit trail.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process) || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        return Pair.onePair(dimInPageOrView, bPmemberRight & aTmemberRight);
    }

    private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<String>();
        List<String> checkFailTabName = new ArrayList<String>();
        // This fills the three lists. Only reports in saveReportIds have their status changed.
        differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
        // 事务
        try (TXHandle tx = TX.required()) {
            try {
                // 更新状态
                ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
                // 同步我的任务
                MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        getReportTabInfoManager().iterator().forEachRemaining(tab -> {
            // Tab report ids are compared as Long values parsed from their string form.
            if (tab.getReportId() != null && saveReportIds.contains(Long.valueOf(tab.getReportId().toString()))) {
                tab.setReportListStatus(to.status());
                if (ReportStatusEnum.COMPLETE == to) {
                    // checkresult is set to 2 only when moving to COMPLETE.
                    tab.setReportListInfo("checkresult", 2);
                }
            }
        });
        // Tab states are written to the page cache before the button states are recomputed.
        cacherReportTabManager();
        initBtnState();
        String showmsg = null;
        if (to == ReportStatusEnum.COMPLETE) {
            showmsg = String.format(ResManager.loadKDString(
                    " %s:只能对状态为未编制、编制中和打回的报表执行编制完成的操作。", "AbstractMultiReportPlugin_132",
                    "fi-bcm-formplugin", new Object[0]), "");
        } else if (to == ReportStatusEnum.WEAVING) {
            showmsg = String.format(ResManager.loadKDString(
                    " %s:只能对状态为编制完成的报表执行取消编制完成的操作。", "AbstractMultiReportPlugin_133",
                    "fi-bcm-formplugin", new Object[0]), "");
        } else if (to == ReportStatusEnum.COMMIT) {
            showmsg = String.format(ResManager.loadKDString(" %s:只能上报编制完成状态的报表。",
                    "AbstractMultiReportPlugin_134", "fi-bcm-formplugin", new Object[]{""}));
        } else if (to == ReportStatusEnum.BACK) {
            showmsg = String.format(ResManager.loadKDString(" %s:只能打回已上报状态的报表。",
                    "AbstractMultiReportPlugin_135", "fi-bcm-formplugin", new Object[0]), "");
        }
        String errmsg = null;
        // An error text is built only when at least one tab failed its check.
        if (!checkFailTabName.isEmpty()) {
            errmsg = String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作",
                    "AbstractMultiReportPlugin_136", "fi-bcm-formplugin", new Object[0]), "");
        }
        ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName, errmsg, showmsg,
                this.getView());
    }

    /**
     * Creates report records for tabs that have no saved report and adds the new ids to
     * unsavereports. A name that matches several tabs creates one record per tab.
     */
    private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
        // 新建一个报表
        Map<String, Long> filterMap = commonFilterMap();
        for (String ss : NotSaveTabName) {
            getReportTabInfoManager().iterator().forEachRemaining(ee -> {
                if (ss.equals(ee.getTabName())) {
                    Object currency = null;
                    // A tab's own currency filter takes precedence over the common filter.
                    if (ee.containsFilterKey("bcm_currencymembertree")) {
                        currency = ee.getFilterVal("bcm_currencymembertree").get("id");
                    } else {
                        currency = filterMap.get("bcm_currencymembertree");
                    }

                    Object cyNumber = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                    Object process = this.getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
                    Object orgId;
                    // For EC or DC, the currency is derived from the entity and process of the
                    // current report. It is then looked up by number within this model. Currency
                    // and process come from the current report, not from the tab.
                    if (CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
                        cyNumber = CurrencyEnum.EC.getNumber();
                        orgId = filterMap.get("bcm_entitymembertree");
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
                                ((Long) orgId).longValue(), (String) process, (String) cyNumber, 0L, 0L);
                        QFilter numberFilter = new QFilter("number", "=", pair.p2);
                        QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                        DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache(
                                "bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
                        currency = cyDy.getLong("id");

                    }
                    List<Long> templates = new ArrayList<>(10);
                    templates.add(Long.valueOf(ee.getTemplateId().toString()));
                    List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates, getModelId(),
                            currency, filterMap.get("bcm_entitymembertree"),
                            filterMap.get("bcm_scenemembertree"), filterMap.get("bcm_fymembertree"),
                            filterMap.get("bcm_periodmembertree"), status, isCsl());
                    unsavereports.addAll(saveid);
                }
            });
        }
    }

    protected BizRuleExecParam getBizRuleExecParam() {
        return getBizRuleExecParam(null);
    }

    /**
     * 业务规则执行参数，直接从当前的维度条件中取上下文环境的条件
     */
    protected BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(getModelNumber());
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // A null process means the process member in the spread filter is used.
        if (process == null) {
            process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        }
        boolean isADJCanEdit = false;
        String atNum = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        List<String> adjNums = DimensionServiceHelper.getAdjATMember(this.getModelId());
        // This is true only when the audit-trail member in the filter is one of the model's
        // adjustment audit-trail members.
        isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);
        if (StringUtils.isNotEmpty(process)) {
            // Processes outside EIRpt, ERAdj, ERpt, CSTE, IRpt, RAdj and Rpt give null, which
            // means no rule parameter. An empty process skips this block and adds no process pair.
            if (!process.equals("EIRpt") && !process.equals("ERAdj") && !process.equals("ERpt") && !process.equals("CSTE")
                    && !(process.equals("RAdj") && isADJCanEdit) && !process.equals("IRpt") && !process.equals("RAdj")
                    && !process.equals("Rpt")) {
                return null;
            }
            p.getCommonParam()
                    .addCommonParamPair(PresetConstant.PROCESS_DIM,
                            MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(),
                            process);
        }
        // Without a currency in the context, no parameter is built.
        if (currency == null) {
            return null;
        }
        Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, process,
                currency.toString(),
                0l, 0l);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(getModelNumber(), OrgAndCurbyOrgId.p2);
        // The converted currency replaces the original in both maps, so the currency pair below
        // uses the converted number and id.
        map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
        idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());

        p.getCommonParam()
                .addCommonParamPair(PresetConstant.ENTITY_DIM, (Long) orgId, map.get(DimTypesEnum.ENTITY).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.FY_DIM, (Long) idMap.get(DimTypesEnum.YEAR), map.get(DimTypesEnum.YEAR).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) idMap.get(DimTypesEnum.PERIOD), map.get(
                DimTypesEnum.PERIOD).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.SCENE_DIM, (Long) idMap.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.SCENARIO).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long) idMap.get(DimTypesEnum.CURRENCY),
                        map.get(DimTypesEnum.CURRENCY).toString());
        return p;
    }

    /**
     * True only when the current report's status equals the COMMIT status.
     */
    protected boolean isCommitNotExcuteRule() {
        return getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
    }
}
