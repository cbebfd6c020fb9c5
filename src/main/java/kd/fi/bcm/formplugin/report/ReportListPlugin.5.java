package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {
    private static final String entity = "entity";
    private static Map<String, ArrayList<Object>> logMessageMap = null;
    private Map<String, Integer> permMap;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":
            case "directLevel_comfirm":
            case "allleaf_comfirm": {
                // 确认情况下要更新树，取消情况下不刷新并把下拉框数据设置成最初的数据
                if (MessageBoxResult.Cancel == evt.getResult()) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                    break;
                }
                // 确认更新树及refreshList
                refreshTreeAndBillList(getF7id(null));
            }
            break;
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(), getView());
                        // The check status is reset after the delete, and only when the model
                        // parameter enables it.
                        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isDeleteChkReportWithReset")) {
                            resetChkCheckStatus();
                        }
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
                        this.refreshList();
                        break;
                }
                break;
            case "confirm_allcompletereport":
                confirmComplete(evt);
                break;
            case "confirm_continuebizrule":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(getPageCache().getBigObject("covertctx"));
                    ReportMergeTaskHelper.createTask(this,  ctx,"3");
                    // The cached context is removed only after a task is created. On any other
                    // answer it stays in the cache.
                    getPageCache().removeBigObject("covertctx");
                }
                break;
            default:
                break;
        }
    }

    private void confirmComplete(MessageBoxClosedEvent evt) {
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        completereport();
    }

    @SuppressWarnings("unchecked")
    private void completereport() {
        // A missing cache entry falls back to "[]", so these collections are empty rather than
        // null.
        List<Object> arsuccessIds = (List<Object>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIds")).orElse("[]"), List.class);
        List<Object> arsuccessIdsForCt = (List<Object>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIdsforct")).orElse("[]"), List.class);
        //未生成报表的模板信息
        List<DynamicObject> NotSaveTemplate = StringUtils.isEmpty(getPageCache().get("notSaveTemplate")) ? new ArrayList<>(16) : (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("notSaveTemplate"));
        //状态不正确的模板
        List<String> WrongStatusTemplateName = (List<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("WrongStatusTemplateName")).orElse("[]"), List.class);
        //校验失败的模版
        List<String> CheckErrorTemplateName = (List<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("CheckErrorTemplateName")).orElse("[]"), List.class);
        //状态不正确的循环表名字
        Set<String> wrongStatusCycleTableName = (Set<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);
        //失败的循环表编码
        Set<String> failCtList = (Set<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("org_ctnumber_faillist")).orElse("[]"), Set.class);
        //选中的组织列表
        Set<Long> orgSet = (Set<Long>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("org_select_list")).orElse("[]"), Set.class);
        //选中的组织模板下的循环表
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
        //存储组织template ，循环表template 是否有对应关系
        Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
        //所有组织，循环表列表
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
        //组织选中的普通模板信息
        Map<Long, String> temNameMap = null;
        //循环表与普通模板对应关系
        Map<Pair<Long, Long>, Set<Long>> pairMap = null;
        Map<Long, String> allCtNameMap = null;
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;

        // The seven cycle-table maps are restored only when all three of these keys are present.
        // Otherwise all of them stay null and the cycle-table branch below is skipped.
        if (getPageCache().get("org_ct_template_result") != null && getPageCache().get("ct_org_rptstatusmap") != null && getPageCache().get("org_ct_reportList") != null) {
            orgCtCheckTemplateResult = (Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_template_result"));
            ctOrgRptStatusMap = (Map<Pair<Object, Object>, Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("ct_org_rptstatusmap"));
            orgCtReportMap = (Map<Pair<Object, Object>, DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_reportList"));
            temNameMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("temNameMap"));
            pairMap = (Map<Pair<Long, Long>, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("pairMap"));
            allCtNameMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("allCtNameMap"));
            orgCtTemplateResult = (Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("orgCtTemplateResult"));
        }
        // These entries are cleared before the work starts, so a second confirmation cannot reuse
        // them. The cycle-table entries are cleared only by removeCtCache, and only when that
        // branch runs.
        getPageCache().put("saveReportIds", null);
        getPageCache().put("notSaveTemplate", null);
        getPageCache().put("WrongStatusTemplateName", null);
        getPageCache().put("wrongStatusCycleTableName", null);
        List<Object> successIds = new ArrayList<>();
        OperationResult operationResult = new OperationResult();
        // A result cached by the earlier step is reused. Otherwise a fresh result counts the
        // selected templates, or 0 when none are selected.
        if (getPageCache().get("operationResult") != null) {
            operationResult = (OperationResult) ObjectSerialUtil.deSerializedBytes(getPageCache().get("operationResult"));
        } else {
            //获取选中的模板
            DynamicObject[] selectTemplates = getSelectTemplates(true);
            operationResult.setBillCount(ArrayUtils.isEmpty(selectTemplates) ? 0 : selectTemplates.length);
        }
        //创建未生成的报表
        try (TXHandle tx = TX.required()) {
            try {
                // A KDBizException from one template is caught inside the loop and recorded as an
                // error, and the loop goes on. Any other throwable marks the whole transaction for
                // rollback, so none of the new reports are kept, and it is rethrown as a
                // KDBizException carrying only the message.
                for (DynamicObject notsave : NotSaveTemplate) {
                    List<Long> templateIds = new ArrayList<>();
                    templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                    String entity = notsave.get("entity.copyfrom").toString();
                    // The organisation is taken from entity.copyfrom unless it is "0". In that
                    // case the entity's own id is used.
                    Long orgId = Long.valueOf(StringUtils.equalsIgnoreCase(entity, "0") ? notsave.get("entity.id").toString() : entity);
                    //获取年和期间
                    Long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
                    try {
                        List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds, ((DynamicObject) this.getModel().getValue("model")).get("id"), DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), orgId, yearId, periodId), orgId, ((DynamicObject) this.getModel().getValue("scenario")).get("id"), yearId, periodId, ReportStatusEnum.WEAVING, this.isCsl());
                        // Each call passes exactly one template id, so only the first returned id
                        // is taken.
                        successIds.add(savereports.get(0));
                        // The new report id is appended to the first list of the (organisation,
                        // cycle-table id) entry. This lets the cycle-table completion below see
                        // reports created here. It runs only when all three maps were restored and
                        // the template maps to a cycle table.
                        if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                            Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                            Long id = ctOrgRptStatusMap.get(pair);
                            if (id != null) {
                                Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                if (orgCtCheckTemplateResult.get(onePair) != null && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                    ((List) orgCtCheckTemplateResult.get(onePair).p1).add(savereports.get(0));
                                }
                            }
                        }
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。", "ReportListPlugin_11", "fi-bcm-formplugin", new Object[0]), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    } catch (KDBizException e) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_135", "fi-bcm-formplugin", new Object[0]), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Ids of reports created just now come first, followed by the ids saved before the
        // confirmation.
        successIds.addAll(arsuccessIds);
        actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE, "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
        if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
            // Cycle-table ids are appended only after the normal completion call, for the
            // cycle-table completion.
            if (!arsuccessIdsForCt.isEmpty()) {
                successIds.addAll(arsuccessIdsForCt);
            }
            actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, "baritemap_ok");
            removeCtCache();
        } else {
            // The shared static log map is dropped whenever the cycle-table branch is not taken.
            logMessageMap = null;
        }
    }

    private void refreshTreeAndBillList(HashMap<String, Long> dimensionMap) {
        String currentTab = getPageCache().get("tabSelected");
        if (StringUtils.isNotEmpty(currentTab) && (currentTab.equals("tabpageap_entity") || currentTab.equals("tabpageap_usertask")) && getF7id(null) != null) {
            buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template");
        }
        refreshBillList(dimensionMap);
    }

    private void removeCtCache() {
        getPageCache().put("ct_org_rptstatusmap", null);
        getPageCache().put("org_ct_reportList", null);
        getPageCache().put("org_ct_template_result", null);
        getPageCache().put("org_ctnumber_faillist", null);
        getPageCache().put("org_select_list", null);
        getPageCache().put("saveReportIdsforct", null);
        getPageCache().put("operationResult", null);
        getPageCache().put("pairMap", null);
        getPageCache().put("orgCtTemplateResult", null);
        getPageCache().put("temNameMap", null);
        getPageCache().put("allCtNameMap", null);
    }

    private void resetChkCheckStatus() {
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        // Without the current filter ids nothing is reset, and only a warning is logged.
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNum(), mapId.get("model"), mapId.get("year"), mapId.get("period"), mapId.get("scenario"));
        ctx.setProperty("currencyId", mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus", filter.toArray());
        //不能含有已完成和已提交的报表
        Map<String, List<String>> org2TempNums = doc.values().stream().filter(filterByReportStatus()).collect(Collectors.groupingBy(dy -> dy.getString("entity.number"), Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);
        //币种、年度、期间的编码
        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // A failed reset is rolled back and logged but not rethrown, so the caller still shows the
        // delete result and refreshes.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }
    }

    private Predicate<DynamicObject> filterByReportStatus() {
        // True when the status is neither COMPLETE nor COMMIT. A null status also passes.
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus")) && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Keys are "<dim>f7id" for the member id and a member-tree key for the dimension id. Year uses
     * bcm_fymembertree and version uses bcm_eb_versionmembertree. Example: dataChangeDim "period"
     * gives periodf7id and bcm_periodmembertree.
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if ("year".equals(dataChangeDim)) {
            dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
        } else if ("version".equals(dataChangeDim)) {
            dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            if (dynamicObject == null) {
                // An empty entity is skipped. Any other empty dimension makes the whole result
                // null.
                if (entity.equals(key)) {
                    continue;
                }
                return null;
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                continue;
            } else {
                // Model contributes only its f7id, with no member-tree entry.
                if (!"model".equals(key)) {
                    dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    continue;
                }
                if ("version".equals(key)) {
                    dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    continue;
                }
            }
        }
        return dimensionMap;
    }

    /**
     * 获取F7的id及维度id
     */
    protected HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
        // A map that is passed in is returned unchanged. Only null triggers a read from the model.
        if (f7IdMap != null) return f7IdMap;
        DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) getModel().getValue("currency");
        // All five of model, scenario, year, period and currency must be filled. Otherwise null is
        // returned and callers get no filter.
        if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null || periodDynamicObject == null || currencyDynamicObject == null) {
            return null;
        }
        // Nine entries: five f7ids plus four member-tree ids. Model has no tree entry.
        HashMap<String, Long> map = new HashMap<>(9);
        map.put("modelf7id", modelDynamicObject.getLong("id"));
        map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        map.put("yearf7id", fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        map.put("periodf7id", periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        map.put("currencyf7id", currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * 根据值构造filter
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        // Only model, scenario, year and period are filtered, and currency is not. A null map
        // gives a null filter.
        if (F7idMap != null) {
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
            QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
            QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        }
        return null;
    }

    /**
     * 获取当前组织成员是否有权限
     * true：有权限
     * false:无权限
     */
    private boolean isOrgMemberHavePerm(String memId) {
        // Root users always have permission.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        // A member missing from the permission map, or no map at all, counts as permitted. Only an
        // explicit NOPERM value denies.
        return permNum == null || PermEnum.NOPERM.getValue() != permNum.intValue();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> getCachePermMap() {
        // The parsed map is kept for the life of this plugin instance. A missing cache entry
        // returns null and is retried on the next call.
        if (this.permMap != null) {
            return this.permMap;
        }
        String permMap = getPageCache().get("permMap");
        if (permMap == null)
            return null;
        this.permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /***
     * 获取组织成员的权限值
     */
    protected Integer getOrgMemberPerm(String memId) {
        // Root users get READWRITE without a map lookup.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        if (permNum != null) {
            return permNum;
        }
        // Unlike isOrgMemberHavePerm, a member missing from the map, or no map, yields NOPERM
        // here.
        return PermEnum.NOPERM.getValue();
    }

    private void setBtnEnableByPerm(boolean enabled) {
        if (Boolean.FALSE.equals(enabled)) {
            // The same button list is used for both states, including baritemap_return.
            getView().setEnable(false, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit"
            , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
        } else {
            getView().setEnable(true, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit"
            , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
        }
    }

    private void setBtnEnable(boolean enabled) {
        // Unlike setBtnEnableByPerm, this list leaves out baritemap_return, so the return button
        // keeps its state.
        getView().setEnable(enabled, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_submit"
        , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
    }
}
