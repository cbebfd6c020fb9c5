package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * Runs the template, org and executing-record queries once for the whole batch and puts the
     * results in ThreadCache. The per-report checks then read them instead of querying per row.
     * The cache keys must stay exactly as the readers spell them.
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj, DynamicObject period) {

        Set<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", tmpIds);
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity",
                "id,ischeckstatus,uncheckentity", new QFilter[] {templateFilter});
        // Ids come from an "in" query, so each appears once and toMap cannot hit a duplicate key.
        Map<Long, DynamicObject> id2Tmps = tmps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        //缓存查询当前选中报表的实际组织及模板查询的模板根据模板、组织、数据源、年、期间查询的dyc
        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id")).collect(Collectors.toSet());
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom",
                new QFilter[] {new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgId2Dys = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // A copied org stores data under its source org: copyfrom 0 keeps the org's own id.
        // Example: org 205 with copyfrom 101 maps to 101, and org 101 with copyfrom 0 also maps to
        // 101.
        Set<Long> storageOrgIds =
                orgDys.stream().map(k -> k.getLong("copyfrom") == 0 ? k.getLong("id") : k.getLong("copyfrom"))
                        .collect(Collectors.toSet());

        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, getModelId(),
                sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);

        // Each org and template pair may appear only once among the executing records, or
        // Collectors.toMap throws IllegalStateException. The key is the org value followed
        // directly by the template id, with nothing between them.
        Map<String, DynamicObject> excuting2Dys = excutingRds.stream()
                .collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));
        // Same copy-source rule as storageOrgIds, kept per org so a reader can map an org to its
        // storage org.
        Map<Long, Long> org2_sorgs = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"),
                v -> v.getLong("copyfrom") == 0 ? v.getLong("id") : v.getLong("copyfrom")));
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
        ThreadCache.put("ReportListPlugin.verifyBackStatus", orgId2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }

    /**
     * 批量编制
     */
    private void verifyCompleteStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message, CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
        List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName) {
        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        long modelId = getModelId();
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        // isContinue and message are parameters, so reassigning them never reaches the caller. For
        // a cycle table, the report goes on only if the table is neither COMPLETE nor COMMIT.
        if (isDoCt) {
            isContinue = !(ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) || ReportStatusEnum.COMMIT
                .status().equals(ctReportStatus));
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message =
                    ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            }
        }
        if (isContinue) {
            // A failed check records the template name and skips the status verification entirely.
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message =
                    ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message);
                } else if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status()
                    .equals(status)) {// 可批量编制的状态
                    successIds.add(reportid);

                } else if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                    // UNWEAVE reports are collected so that mergeOperationResult does not report
                    // them as non-editable.
                    NotSaveTemplate.add(template);
                } else {
                    WrongStatusTemplateName.add(template.getString("template.name"));
                    // The flag ends false only when a cycle table is processed and the report is
                    // already COMPLETE or COMMIT. Only then is the report kept as a cycle table
                    // success.
                    flag.set(!(ReportStatusEnum.COMPLETE.status().equals(status)
                        || ReportStatusEnum.COMMIT.status().equals(status)) || !isDoCt);
                    if (!flag.get()) {
                        successIdsForCt.add(reportid);
                    }
                }
            }
        }
    }

    /**
     * 批量取消编制校验
     */
    private void verifyCancelStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message) {
        // In cycle table mode this only records the table name. No message is produced and no
        // report id is added.
        if (isDoCt) {
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        } else {
            DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
            // The property path is resolved through getDTProperty against bcm_reportlistentity
            // before the value is read.
            long entityId = template.getLong(getDTProperty("bcm_reportlistentity", "entity.id", template));
            long modelId = getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId,
                template.getString(getDTProperty("bcm_reportlistentity", "currency.number", template)));
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy,
                    yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            } else {
                String warningInfo =
                    ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }
        }
    }
    /**
     * 批量退回操作校验状态
     */
    private void verifyBackStatus(OperationResult operationResult, DynamicObject template, String status,
        String templatename, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus,
        boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, String message,
        Set<String> failCtList) {

        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        long modelId = getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy =
            OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId, template.getString("currency.number"));
        //获取模板对应的实际组织
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        DynamicObject dy = null;
        if (orgId2Dys == null) {
            dy = ThreadCache.get(eneityId + "",
                () -> BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree"));
        } else {
            dy = ((Map<Long, DynamicObject>)orgId2Dys).get(eneityId);
        }
        //获取模板对应的实际父级组织
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 syncrptcommit value is cached per model for the thread. When true, permission
        // is checked on both the actual parent and the entity. When false, parent 0 is passed, so
        // only the entity is checked.
        boolean boolFiledParam = (Boolean)ThreadCache.get("CM021_P1_" + modelId, () -> ConfigServiceHelper
            .getBoolParam(modelId, ConfigEnum.CM021.getNumber(), "syncrptcommit"));
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId);//判断实际父级和实际组织权限
        } else {
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId);
        }
        if (isDoCt) {
            // A cycle table can be sent back only from COMMIT. A table that fails goes into both
            // sets. mergeOperationResult later removes it from failCtList once it has reported
            // that table itself.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }
        } else {
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                    periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            } else {
                buildUserTaskParams(true);
                String warningInfo =
                    ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }

        }
    }

    /**
     * 报表页面批量上报
     */
    private void verifySubmitStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message) {

        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(getModelId(),
            template.getLong("entity.id"), template.getString("currency.number"));
        Map<String, Object> temp = ReportServiceHelper.getMap(template);

        if (isContinue) {
            // Only COMPLETE reports can be submitted. An already COMMIT report in cycle table mode
            // still gets the message, but counts toward the table's success list.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }
                dealOperationResult(operationResult, String.format(
                    ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114", "fi-bcm-formplugin", new Object[0]),
                    template.getString("template.name")));
            } else {
                buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNum(),
                    scenarioDy, yearDy, periodDy, currencyDy, getModel().getValue("cslscheme"), isContinue,
                    cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }
        } else {
            // The cycle table is in the wrong status. It is recorded, and the helper's message is
            // added to the result.
            wrongStatusCycleTableName.add(cycleTableName);
            message = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNum(), scenarioDy,
                yearDy, periodDy, currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
            dealOperationResult(operationResult, message);
        }
    }
    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
        OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
        List<DynamicObject> NotSaveTemplate,
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
        Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // Runs only in cycle table view with cycle table status shown. Otherwise the result is
        // left unchanged.
        if (isCycleTablesView() && isShowCTStatus()) {
            // 组装未保存的模板
            Map<Long, List<Long>> notSaveTemplateMap = new HashMap<>(16);
            if (!NotSaveTemplate.isEmpty()) {
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if (!notSaveTemplateMap.containsKey(entityId)) {
                        notSaveTemplateMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> list = notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }

            orgCtTemplateResult.entrySet().forEach(entry -> {
                Pair<Object, Object> key = entry.getKey();
                if (pairMap.containsKey(key)) {
                    Long orgId = (Long)key.p1;
                    List<Long> notSaveTemplates = new ArrayList<>(16);
                    if (notSaveTemplateMap.containsKey(orgId)) {
                        notSaveTemplates = notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = entry.getValue();
                    List<Long> successIds = pair.p1;
                    List<Long> errorIds = pair.p2;

                    List<Long> finalErrorIds = errorIds;
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
                    templates.forEach(id -> {
                        // A template that is neither a success, an error, nor unsaved was filtered
                        // out as not editable for this user. It is named in the error and added to
                        // the check errors.
                        if (!successIds.contains(id) && !finalErrorIds.contains(id)
                            && !finalNotSaveTemplates.contains(id)) {
                            String name = "";
                            if (temNameMap.containsKey(id)) {
                                name = temNameMap.get(id);
                            }
                            errTemplateName.append(name).append(",");
                            if (pair1 != null) {
                                pair1.p2.add(id);
                            }
                        }
                    });
                    // If the pair had no check result, a null value is stored under this key.
                    orgCtCheckTemplateResult.put(key, pair1);
                    if (errTemplateName.length() != 0) {
                        String errCtName = "";
                        if (allCtNameMap.containsKey(key.p2)) {
                            errCtName = allCtNameMap.get(key.p2);
                        }
                        // Tables already listed as having a wrong status get no second message
                        // here. Once this message is added, the table no longer counts in
                        // failCtList.
                        if (!wrongStatusCycleTableName.contains(errCtName)) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo
                                .setMessage(String
                                    .format(
                                        ResManager
                                            .loadKDString("%1$s套表下存在你不能编辑的报表[%2$s]，套表操作失败。", "ReportListPlugin_107",
                                                "fi-bcm-formplugin", new Object[0]),
                                        errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operationResult.addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    errorIds = templates.stream().filter(id -> !successIds.contains(id)).collect(Collectors.toList());
                    pair = Pair.onePair(successIds, errorIds);

                }
            });
        }
    }

    /**
     * Returns (base org id, cycle table id) mapped to the templates that belong to that table.
     * Each template must survive the permission, version and view filters and be distributed to
     * that org. Returns an empty map outside cycle table view or when the selected rows yield
     * nothing.
     */
    private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = getView().getControl("billlistap");
            Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id", new QFilter[] {
                    filter});
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Rows are keyed by base member id, so a copied org and its source share one
                    // entry. This matches the org ids used later for the distribution check.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(this.getModelId(), isFromReportQuery(), false);
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                // 根据组织集合过滤
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                // Without the F7 ids, rTempIds stays empty, so every org and cycle table pair gets
                // an empty template set.
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right =
                        kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                            f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    // Versioned template ids for the current model, year and period. Later checks
                    // use these, not the source ids.
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList =
                        ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    for (TemplateModel templateModel : templateModelList) {
                        // Flagged or FORQUERY templates are dropped. Only the kept templates get a
                        // name in temNameMap, which mergeOperationResult uses in its error text.
                        boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        if (flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            rTempIds.remove(templateModel.getId());
                        } else {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        }
                    }

                }

                Map<Long, Set<Long>> cycleTablesDetail =
                    CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        // A pair is created only when this org's selected rows include the cycle
                        // table. The set can still be empty if none of the table's templates are
                        // visible and distributed to the org.
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id))
                                .collect(Collectors.toSet());

                            tempSet.forEach(id -> {
                                // A template stays only if the distribution map lists this org for
                                // it. A template with no distribution entry is skipped.
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            //base org
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });

                });
            }

        }

        return map;
    }


}
