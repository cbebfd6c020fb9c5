package kd.fi.bcm.business.mergecontrol;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.model.ResultBox;

public class MergeControlService {
    private MergeCondition defaultCalculateCondition;

    public ResultBox archive(FixedItem fixedItem) {
        // Archives (archive status "B") the item's organisations for its scenario, year and period; one already archived is reported.
        return setArchiveStatus(fixedItem, "B");
    }

    /** Sets the archive status of the item's organisations; an organisation already in that status is an error. */
    private static ResultBox setArchiveStatus(FixedItem fixedItem, String archiveStatus) {
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "archivestatus");
        List<DynamicObject> toSave = new java.util.ArrayList<>(orgs.size());
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            boolean archived = row != null && "B".equals(row.getString("archivestatus"));
            if (archived == "B".equals(archiveStatus)) {
                result.addError(String.format(archived ? kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 已归档。", "MergeControlService_1", "fi-bcm-business") : kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 未归档。", "MergeControlService_2", "fi-bcm-business"), org.getValue()));
                continue;
            }
            if (row == null) {
                row = newStatusRow(fixedItem, org.getKey());
            }
            row.set("archivestatus", archiveStatus);
            toSave.add(row);
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** Organisation id -> number: the item's organisation list, or its organisation when the list is empty. */
    private static Map<Long, String> orgsOf(FixedItem fixedItem) {
        Map<Long, String> orgs = new java.util.LinkedHashMap<>(16);
        if (fixedItem.getOrgList() != null) {
            fixedItem.getOrgList().forEach(org -> orgs.put(org.getId(), org.getNumber()));
        }
        if (orgs.isEmpty() && fixedItem.getEntity() != null) {
            orgs.put(fixedItem.getEntityId(), fixedItem.getEntityNum());
        }
        return orgs;
    }

    /** The stored merge control status rows (bcm_mergecontrolstatus) of the organisations, by organisation id. */
    private static Map<Long, DynamicObject> loadStatusRows(FixedItem fixedItem, java.util.Collection<Long> orgIds, String fields) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId());
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", fixedItem.getScenarioId()));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", fixedItem.getFyId()));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", fixedItem.getPeriodId()));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", orgIds));
        Map<Long, DynamicObject> rows = new java.util.HashMap<>(16);
        for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,entity," + fields, new kd.bos.orm.query.QFilter[]{filter})) {
            Object entity = row.get("entity");
            rows.putIfAbsent(entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : row.getLong("entity"), row);
        }
        return rows;
    }

    private static DynamicObject newStatusRow(FixedItem fixedItem, long orgId) {
        DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        row.set("model", fixedItem.getModelId());
        row.set("scenario", fixedItem.getScenarioId());
        row.set("year", fixedItem.getFyId());
        row.set("period", fixedItem.getPeriodId());
        row.set("entity", orgId);
        return row;
    }

    /**
     * Checks the item's organisations (with all organisations below them when containsChild) as a schedule's check step
     * does, then reports their results: each one's check status is "C" (passed) when none of its check reports
     * (bcm_chkreport) of the item's scenario, year and period is unpassed, otherwise "B". Check status codes (chosen, as
     * no caller names them; the list's "chkstatus" reads B and C so): A not checked, B not passed, C passed, D confirmed.
     */
    public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String checkType) {
        Map<Long, String> orgs = orgsOf(fixedItem);
        if (containsChild) {
            for (Long orgId : new java.util.ArrayList<>(orgs.keySet())) {
                getOrgTreeSimple(fixedItem, orgId, false, false, false).forEach(org -> orgs.put(org.getLong("id"), org.getString("number")));
            }
        }
        List<String> numberAndIds = new java.util.ArrayList<>(orgs.size());
        orgs.forEach((orgId, number) -> numberAndIds.add(Pair.onePair(number, orgId).toString()));
        kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper.intelligentScheduleCheck(new kd.fi.bcm.business.formula.calculate.ctx.CalContext(
                fixedItem.getModelNum(), null, numberAndIds, fixedItem.getFyNum(), fixedItem.getPeriodNum(), fixedItem.getScenarioNum()));
        Map<Long, Pair<String, String>> results = getChkCheckResult(fixedItem.getModelId(), fixedItem.getScenarioId(),
                fixedItem.getFyId(), fixedItem.getPeriodId(), orgs.keySet(), checkType);
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "checkstatus");
        List<DynamicObject> toSave = new java.util.ArrayList<>(orgs.size());
        for (Long orgId : orgs.keySet()) {
            DynamicObject row = rows.get(orgId);
            if (row == null) {
                row = newStatusRow(fixedItem, orgId);
            }
            Pair<String, String> result = results.get(orgId);
            row.set("checkstatus", result == null ? "C" : result.p1);
            toSave.add(row);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    public ResultBox cancelArchive(FixedItem fixedItem) {
        // Cancels the archive (archive status "A") of the item's organisations; one not archived is reported.
        return setArchiveStatus(fixedItem, "A");
    }

    /** Cancels the version of the item's organisations (and those the include option adds): they read the quoted scenario again. */
    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String,Object> resultMap) {
        return setVersioned(fixedItem, resultMap, false);
    }

    /**
     * Marks the organisations versioned or not (isversioned of bcm_mergecontrolstatus, named as the list's rows name it)
     * in the item's scenario, year and period: the item's organisations, with their direct children (include option
     * "2") or all organisations below them ("3"). Versioning one with "iscopy" copies its cells of the quoted scenario
     * into the scenario. An organisation already in the status asked for is reported.
     */
    private ResultBox setVersioned(FixedItem fixedItem, Map<String, Object> resultMap, boolean versioned) {
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        String includeOption = resultMap == null ? null : String.valueOf(resultMap.get("includeOption"));
        if ("2".equals(includeOption) || "3".equals(includeOption)) {
            for (Long orgId : new java.util.ArrayList<>(orgs.keySet())) {
                DynamicObjectCollection below = "2".equals(includeOption) ? getOrgTree(fixedItem, orgId, null, false, false)
                        : getOrgTreeSimple(fixedItem, orgId, false, false, false);
                below.forEach(org -> orgs.put(org.getLong("id"), org.getString("number")));
            }
        }
        boolean copy = versioned && resultMap != null && Boolean.TRUE.equals(resultMap.get("iscopy"));
        DynamicObject scene = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_scenemembertree", "id,scenequote.number",
                new kd.bos.orm.query.QFilter("id", "=", fixedItem.getScenarioId()).toArray());
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "isversioned");
        List<DynamicObject> toSave = new java.util.ArrayList<>(orgs.size());
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            if (row != null && row.getBoolean("isversioned") == versioned) {
                result.addError(String.format(versioned ? kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 已版本化。", "MergeControlService_3", "fi-bcm-business") : kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 未版本化。", "MergeControlService_4", "fi-bcm-business"), org.getValue()));
                continue;
            }
            if (row == null) {
                row = newStatusRow(fixedItem, org.getKey());
            }
            row.set("isversioned", versioned);
            toSave.add(row);
            if (copy && scene != null && scene.getString("scenequote.number") != null) {
                copyCells(fixedItem, org.getValue(), scene.getString("scenequote.number"));
            }
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** The organisation's cube cells of the source scenario in the item's year and period, written to the item's scenario. */
    private static void copyCells(FixedItem fixedItem, String orgNumber, String sourceScenario) {
        List<String> dims = new java.util.ArrayList<>();
        for (DynamicObject dim : kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "number",
                new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId()).toArray())) {
            dims.add(dim.getString("number"));
        }
        kd.bos.olap.dataSources.SelectCommandInfo select = new kd.bos.olap.dataSources.SelectCommandInfo();
        select.addDims(dims.toArray(new String[0]));
        select.addMeasures("FMONEY");
        select.addFilter("Entity", new String[]{orgNumber});
        select.addFilter("Scenario", new String[]{sourceScenario});
        select.addFilter("Year", new String[]{fixedItem.getFyNum()});
        select.addFilter("Period", new String[]{fixedItem.getPeriodNum()});
        for (Map.Entry<String, Object> cell : kd.fi.bcm.business.serviceHelper.OlapServiceHelper.queryData(select, fixedItem.getModelNum()).entrySet()) {
            String[] members = cell.getKey().split("\\|", -1);
            Map<String, String> target = new java.util.LinkedHashMap<>();
            for (int i = 0; i < dims.size(); i++) {
                if (!"null".equals(members[i])) {
                    target.put(dims.get(i), members[i]);
                }
            }
            target.put("Scenario", fixedItem.getScenarioNum());
            kd.fi.bcm.business.olap.OlapSaveBuilder save = new kd.fi.bcm.business.olap.OlapSaveBuilder(fixedItem.getModelNum());
            save.setCrossDimensions(target.keySet().toArray(new String[0]));
            save.setMeasures(new String[]{"FMONEY"});
            save.setSourceEnum(kd.fi.bcm.common.enums.OlapSourceEnum.A1);
            save.setCellSet(java.util.Collections.singletonList(Pair.onePair(target.values().toArray(new String[0]), cell.getValue())));
            save.doSave();
        }
    }

    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum operation) {
        // An archived organisation's data is closed: the operation (calculation, conversion, contribution) is refused for it.
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "archivestatus");
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            if (row != null && "B".equals(row.getString("archivestatus"))) {
                result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %1$s 已归档，请先取消归档再执行%2$s。", "MergeControlService_5", "fi-bcm-business"), org.getValue(), operation.getName()));
            }
        }
        return result;
    }

    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opItem) {
        // Only a merge organisation (one with children) is merged, and none that is archived (checkCalculate): the row
        // chosen (chosenOrg).
        ResultBox result = checkCalculate(fixedItem, opItem);
        kd.fi.bcm.business.model.SimpleItem org = chosenOrg(fixedItem);
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bcm_entitymembertree", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId()), new kd.bos.orm.query.QFilter("parent", "=", org.getId())})) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 没有下级组织，不能执行%s。",
                    "MergeControlService_0", "fi-bcm-business"), org.getNumber(), opItem.getName()));
        }
        return result;
    }

    /** The organisation of the list's row chosen (the item's org), else the item's entity. */
    private static kd.fi.bcm.business.model.SimpleItem chosenOrg(FixedItem fixedItem) {
        return fixedItem.getOrg() instanceof kd.fi.bcm.business.model.SimpleItem
                ? (kd.fi.bcm.business.model.SimpleItem) fixedItem.getOrg() : fixedItem.getEntity();
    }

    public ResultBox checkOnProcessing(FixedItem fixedItem) {
        // An organisation with a run still in progress (bcm_mergeprogressentity) for the item's scenario, year and period is refused.
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("issueid", "=", fixedItem.getModelId());
        filter.and(new kd.bos.orm.query.QFilter("scenarioid", "=", fixedItem.getScenarioId()));
        filter.and(new kd.bos.orm.query.QFilter("yearid", "=", fixedItem.getFyId()));
        filter.and(new kd.bos.orm.query.QFilter("periodid", "=", fixedItem.getPeriodId()));
        filter.and(new kd.bos.orm.query.QFilter("orgid", "in", orgs.keySet()));
        filter.and(new kd.bos.orm.query.QFilter("fstatus", "=", kd.fi.bcm.common.enums.ProgressStatusEnum.PROCESSING.getCode()));
        for (DynamicObject running : kd.bos.servicehelper.QueryServiceHelper.query("bcm_mergeprogressentity", "orgid", filter.toArray())) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 正在执行中。", "MergeControlService_6", "fi-bcm-business"), orgs.get(running.getLong("orgid"))));
        }
        return result;
    }

    public MergeCondition defaultMergeCondition() {
        // A confirmed merge of the selected organisations (scope 1), every other option left at its first choice.
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(1);
        condition.setConfirmed(true);
        return condition;
    }

    /** The smart merge: the item's organisation merged with every merge organisation below it first, as one recorded run. */
    public Long execAllMerge(FixedItem fixedItem) {
        return executeCslInOne(fixedItem, defaultMergeCondition());
    }

    /**
     * The contribution of each of the item's organisations to its parent, recorded as a run (task type contribution):
     * its merge process cells (CS), or its adjusted report (EIRpt, ERAdj) when it has no children, summed into its own
     * consolidation process (chosen: CT of the preset process tree, as no caller names a contribution member), member
     * by member.
     */
    public void execContribution(FixedItem fixedItem) {
        for (Map.Entry<Long, String> org : orgsOf(fixedItem).entrySet()) {
            DynamicObject progress = newProgress(fixedItem, org.getKey(), kd.fi.bcm.common.enums.MergeTaskTypeEnum.Contribution.getCode(), 1, 0);
            ResultBox result = ResultBox.of();
            try {
                boolean merged = kd.bos.servicehelper.QueryServiceHelper.exists("bcm_entitymembertree", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId()), new kd.bos.orm.query.QFilter("parent", "=", org.getKey())});
                MergeControlHelper.sumCells(fixedItem, org.getValue(), merged ? java.util.Collections.singletonList("CS")
                        : java.util.Arrays.asList("EIRpt", "ERAdj"), org.getValue(), "CT");
            } catch (RuntimeException e) {
                result.addError(e.getMessage());
            }
            finishProgress(progress.getLong("id"), result);
        }
    }

    /** The report calculation (MergeControlHelper.execCalculate) of the organisation given by the numbers of its model, scenario, year and period. */
    public void executeCalculate(String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber) {
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber);
        FixedItem fixedItem = FixedItem.newOne(kd.fi.bcm.business.model.SimpleItem.newOne(modelId, modelNumber),
                memberItem(modelId, "bcm_scenemembertree", scenarioNumber), memberItem(modelId, "bcm_fymembertree", yearNumber),
                memberItem(modelId, "bcm_periodmembertree", periodNumber), memberItem(modelId, "bcm_entitymembertree", orgNumber));
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, getDefaultCalculateCondition());
        if (!result.isSuccess()) {
            throw new kd.bos.exception.KDBizException(result.getMessageText());
        }
    }

    private static kd.fi.bcm.business.model.SimpleItem memberItem(long modelId, String entity, String number) {
        DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("number", "=", number)});
        return kd.fi.bcm.business.model.SimpleItem.newOne(member == null ? 0L : member.getLong("id"), number);
    }

    /** A running merge progress record (bcm_mergeprogressentity) of an organisation for the item's scenario, year and period. */
    private static DynamicObject newProgress(FixedItem fixedItem, long orgId, String taskType, int leafCount, int mergeCount) {
        DynamicObject progress = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        progress.set("issueid", fixedItem.getModelId());
        progress.set("scenarioid", fixedItem.getScenarioId());
        progress.set("yearid", fixedItem.getFyId());
        progress.set("periodid", fixedItem.getPeriodId());
        progress.set("orgid", orgId);
        progress.set("tasktype", taskType);
        progress.set("fstatus", kd.fi.bcm.common.enums.ProgressStatusEnum.PROCESSING.getCode());
        progress.set("begintime", new java.util.Date());
        progress.set("orgleafcount", leafCount);
        progress.set("orgsubcount", mergeCount);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{progress});
        return progress;
    }

    /** Ends the progress record: succeeded, or failed with the result's messages as its log. */
    public static void finishProgress(Long progressId, ResultBox result) {
        finishProgress(progressId, result, null);
    }

    /** Ends the progress record as above, keeping what the rules of the run logged (bizRuleLog, where given). */
    public static void finishProgress(Long progressId, ResultBox result, String bizRuleLog) {
        if (progressId == null) {
            return;
        }
        DynamicObject progress = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
        if (bizRuleLog != null) {
            progress.set("bizrulelog", bizRuleLog);
        }
        progress.set("fstatus", result.isSuccess() ? kd.fi.bcm.common.enums.ProgressStatusEnum.SUCCESS.getCode()
                : kd.fi.bcm.common.enums.ProgressStatusEnum.FAIL.getCode());
        progress.set("failedlog", result.isSuccess() ? null : result.getMessageText());
        progress.set("endtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{progress});
    }

    /**
     * Merges the organisation of the row chosen (chosenOrg, MergeControlHelper.execMerge) under a merge progress record
     * (bcm_mergeprogressentity: running, then succeeded or failed with its log); the record's id.
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        kd.fi.bcm.business.model.SimpleItem chosen = chosenOrg(fixedItem);
        DynamicObjectCollection below = getOrgTreeSimple(fixedItem, chosen.getId(), false, false, false);
        int merges = (int) below.stream().filter(org -> !org.getBoolean("isleaf")).count();
        DynamicObject progress = newProgress(fixedItem, chosen.getId(),
                kd.fi.bcm.common.enums.MergeTaskTypeEnum.OneKeyMerge.getCode(), below.size() - merges, merges + 1);
        ResultBox result;
        try {
            result = MergeControlHelper.execMerge(FixedItem.newOne(fixedItem.getModel(), fixedItem.getScenario(), fixedItem.getFy(),
                    fixedItem.getPeriod(), chosen), condition);
        } catch (RuntimeException e) {
            result = ResultBox.of();
            result.addError(e.getMessage());
        }
        finishProgress(progress.getLong("id"), result);
        return progress.getLong("id");
    }

    /** A running progress record (task type code) of the context's organisation, a single organisation's run; its id into the context. */
    public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String code) {
        ctx.setProgressId(newProgress(fixedItem, ctx.getOrg().getId(), code, 1, 0).getLong("id"));
    }

    /** A running progress record (task type code) of the merge sum of the context's organisation over its direct children; its id into the context. */
    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String code) {
        DynamicObjectCollection children = getOrgTree(fixedItem, ctx.getOrg().getId(), null, false, false);
        int merges = (int) children.stream().filter(org -> !org.getBoolean("isleaf")).count();
        ctx.setProgressId(newProgress(fixedItem, ctx.getOrg().getId(), code, children.size() - merges, merges + 1).getLong("id"));
    }

    /** The execution context of a calculation, conversion or merge-sum task: the item's model, organisation, year, period and scenario. */
    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        ExecuteContext ctx = new ExecuteContext(fixedItem.getModel(), fixedItem.getEntity(), fixedItem.getFy(), fixedItem.getPeriod(),
                fixedItem.getScenario(), false);
        ctx.setUserId(Long.parseLong(kd.bos.context.RequestContext.get().getUserId()));
        return ctx;
    }

    /**
     * Organisation id -> check status (B not passed, C passed; see batchCheckUpChk) from its check reports (bcm_chkreport)
     * of the scenario, year and period, the same for the report and the adjusted report; organisations without check
     * reports are left out (callers fall back to the calculation status).
     */
    public Map<Long,Pair<String,String>> getChkCheckResult(long modelId, long scenarioId, long yearId, long periodId, Set<Long> memberIds, String processType) {
        Map<Long, Pair<String, String>> result = new java.util.HashMap<>(16);
        if (memberIds == null || memberIds.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("org", "in", memberIds));
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", scenarioId));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", yearId));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", periodId));
        int unpass = kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum.UNPASS.getIndex();
        for (DynamicObject report : kd.bos.servicehelper.QueryServiceHelper.query("bcm_chkreport", "org,chkresulttype",
                new kd.bos.orm.query.QFilter[]{filter})) {
            long orgId = report.getLong("org");
            String status = report.getInt("chkresulttype") == unpass ? "B" : "C";
            Pair<String, String> old = result.get(orgId);
            if (old == null || "C".equals(old.p1)) {
                result.put(orgId, Pair.onePair(status, status));
            }
        }
        return result;
    }

    public MergeCondition getDefaultCalculateCondition() {
        return defaultCalculateCondition;
    }

    private static final MergeControlService INSTANCE = new MergeControlService();

    public static kd.fi.bcm.business.mergecontrol.MergeControlService getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection getOrgTree(FixedItem fixedItem, Long orgId, String pageItem, boolean isContainSelf, boolean mergeOnly) {
        // The organisation orgId (default: the item's entity; with itself when isContainSelf) and, in table view ("show_table"),
        // every organisation below it, otherwise only its direct children; only merge organisations when mergeOnly.
        long pid = orgId != null ? orgId : fixedItem.getEntityId();
        if ("show_table".equals(pageItem)) {
            return getOrgTreeSimple(fixedItem, pid, isContainSelf, mergeOnly, false);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        String fields = "id,number,name,parent,level,isleaf,longnumber,dseq";
        DynamicObject root = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", pid)});
        if (root == null) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId());
        filter.and(new kd.bos.orm.query.QFilter("parent", "=", pid));
        if (mergeOnly) {
            filter.and(new kd.bos.orm.query.QFilter("isleaf", "=", false));
        }
        if (isContainSelf && (!mergeOnly || !root.getBoolean("isleaf"))) {
            result.add(root);
        }
        result.addAll(kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{filter}, "dseq"));
        return result;
    }

    public DynamicObjectCollection getOrgTreeSimple(FixedItem fixedItem, long pid, boolean withSelf, boolean onlyMergeOrg, boolean unusedFlag) {
        // The organisation pid (with itself when withSelf) and all organisations below it in the model,
        // in tree order; only merge (non-leaf) organisations when onlyMergeOrg. unusedFlag narrows nothing here.
        DynamicObjectCollection result = new DynamicObjectCollection();
        long modelId = fixedItem.getModelId();
        String fields = "id,number,name,parent,level,isleaf,longnumber,dseq";
        DynamicObject root = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", pid)});
        if (root == null) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("longnumber", "like", root.getString("longnumber") + "!%"));
        if (onlyMergeOrg) {
            filter.and(new kd.bos.orm.query.QFilter("isleaf", "=", false));
        }
        if (withSelf && (!onlyMergeOrg || !root.getBoolean("isleaf"))) {
            result.add(root);
        }
        result.addAll(kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", fields,
                new kd.bos.orm.query.QFilter[]{filter}, "level,dseq"));
        return result;
    }

    public List<String> getProperties(Object entityType) {
        // The fields of each row of queryMergeControlEntity that go into the merge control tree entry.
        return new java.util.ArrayList<>(java.util.Arrays.asList(MC_ROW_FIELDS));
    }

    private static final String[] MC_ROW_FIELDS = {"id", "number", "name", "parent", "level", "isleaf", "longnumber",
        "flowstatus", "pcflowstatus", "calculatestatus", "pccalculatestatus", "archivestatus", "convertflowstatus", "checkstatus", "isversioned", "memberid",
        "ecdataid", "pcdataid"};

    public String getSchemeById(Long modelId, long treeEntityId) {
        // The id (as text) of the consolidation scheme of the organisation; for the root (0), the model's first scheme.
        if (treeEntityId != 0L) {
            DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", treeEntityId)});
            if (org != null && org.getLong("cslscheme") != 0L) {
                return String.valueOf(org.getLong("cslscheme"));
            }
        }
        kd.fi.bcm.common.util.QFBuilder filter = new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId);
        DynamicObjectCollection schemes = kd.bos.servicehelper.QueryServiceHelper.query("bcm_cslscheme", "id", filter.toArray(), "number", 1);
        return schemes.isEmpty() ? null : String.valueOf(schemes.get(0).getLong("id"));
    }

    public String getSchemeNameById(long entityId) {
        // The name of the consolidation scheme the organisation belongs to, or null.
        DynamicObject org = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme,cslscheme.name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", entityId)});
        return org == null || org.getLong("cslscheme") == 0L ? null : org.getString("cslscheme.name");
    }

    public List<Tuple<Long,String,String>> getUnCommitOrgs(FixedItem fixedItem, int mergeScope) {
        // (id, number, name) of the organisations the merge of the item's organisation takes in (scope 2: its direct
        // children; otherwise all organisations below it) whose flow status is not yet submitted ("A" or none).
        List<Tuple<Long, String, String>> result = new java.util.ArrayList<>(16);
        long orgId = fixedItem.getEntityId();
        DynamicObjectCollection orgs = mergeScope == 2 ? getOrgTree(fixedItem, orgId, null, false, false)
                : getOrgTreeSimple(fixedItem, orgId, false, false, false);
        if (orgs.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = statusFilter(fixedItem, orgs);
        java.util.Set<Long> committed = new java.util.HashSet<>(16);
        for (DynamicObject status : kd.bos.servicehelper.QueryServiceHelper.query("bcm_mergecontrolstatus", "entity,flowstatus",
                new kd.bos.orm.query.QFilter[]{filter})) {
            String flow = status.getString("flowstatus");
            if (flow != null && !flow.isEmpty() && !"A".equals(flow)) {
                committed.add(status.getLong("entity"));
            }
        }
        for (DynamicObject org : orgs) {
            long id = org.getLong("id");
            if (!committed.contains(id)) {
                result.add(Tuple.create(id, org.getString("number"), org.getString("name")));
            }
        }
        return result;
    }

    /** The merge control statuses (bcm_mergecontrolstatus) of the item's scenario, year and period for these organisations. */
    private static kd.bos.orm.query.QFilter statusFilter(FixedItem item, DynamicObjectCollection orgs) {
        java.util.Set<Long> ids = new java.util.HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", item.getModelId());
        filter.and(new kd.bos.orm.query.QFilter("scenario", "=", item.getScenarioId()));
        filter.and(new kd.bos.orm.query.QFilter("year", "=", item.getFyId()));
        filter.and(new kd.bos.orm.query.QFilter("period", "=", item.getPeriodId()));
        filter.and(new kd.bos.orm.query.QFilter("entity", "in", ids));
        return filter;
    }

    /** Reminds the model's administrators (bcm_modelperm) in their inbox of the organisations the merge of currentOrg still waits for. */
    public void mergeReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        remind(fixedItem, currentOrg, kd.fi.bcm.common.enums.log.OpItemEnum.MERGE_REMINDER.getName());
    }

    /** The reminder sent, or why none was: no organisation left to submit, or nobody to remind. */
    private String remind(FixedItem fixedItem, DynamicObject currentOrg, String title) {
        List<Tuple<Long, String, String>> waiting = getUnCommitOrgs(FixedItem.newOne(fixedItem.getModel(), fixedItem.getScenario(),
                fixedItem.getFy(), fixedItem.getPeriod(), kd.fi.bcm.business.model.SimpleItem.newOne(currentOrg.getLong("id"), currentOrg.getString("number"))), 3);
        if (waiting.isEmpty()) {
            return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s：%2$s 的下级组织均已提交。", "MergeControlService_7", "fi-bcm-business"), title, currentOrg.getString("number"));
        }
        List<Long> receivers = new java.util.ArrayList<>(8);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers",
                new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId()).toArray())) {
            long user = row.getLong("modelpermentry.eusers");
            if (user != 0L && !receivers.contains(user)) {
                receivers.add(user);
            }
        }
        if (receivers.isEmpty()) {
            return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s：体系没有可催报的管理员。", "MergeControlService_8", "fi-bcm-business"), title);
        }
        StringBuilder content = new StringBuilder().append(fixedItem.getScenarioNum()).append(' ').append(fixedItem.getFyNum())
                .append(' ').append(fixedItem.getPeriodNum()).append(' ').append(currentOrg.getString("number")).append(": ");
        waiting.forEach(org -> content.append(org.p2).append(' ').append(org.p3).append("; "));
        kd.fi.bcm.business.message.MessageBcmServiceHelper.sendSystemMessage(title, content.toString(), receivers, null);
        return null;
    }

    public DynamicObjectCollection queryMergeControlEntity(FixedItem fixedItem, long entityId, EntryType entityType, String pageItem, boolean withSelf, String process) {
        // The organisation rows of getOrgTree (page view pageItem, with entityId itself when withSelf), each with its merge
        // control statuses for the item's scenario, year and period (bcm_mergecontrolstatus).
        DynamicObjectCollection orgs = getOrgTree(fixedItem, entityId, pageItem, withSelf, false);
        if (orgs.isEmpty()) {
            return orgs;
        }
        kd.bos.orm.query.QFilter filter = statusFilter(fixedItem, orgs);
        java.util.Map<Long, DynamicObject> statusByOrg = new java.util.HashMap<>(16);
        for (DynamicObject status : kd.bos.servicehelper.QueryServiceHelper.query("bcm_mergecontrolstatus",
                "id,entity,flowstatus,pcflowstatus,calculatestatus,pccalculatestatus,archivestatus,convertflowstatus,checkstatus,isversioned",
                new kd.bos.orm.query.QFilter[]{filter})) {
            statusByOrg.putIfAbsent(status.getLong("entity"), status);
        }
        for (DynamicObject org : orgs) {
            DynamicObject status = statusByOrg.get(org.getLong("id"));
            for (int i = 7; i < MC_ROW_FIELDS.length - 4; i++) {
                org.set(MC_ROW_FIELDS[i], status == null ? null : status.get(MC_ROW_FIELDS[i]));
            }
            org.set("isversioned", status != null && status.getBoolean("isversioned"));
            org.set("memberid", org.getLong("id"));
            // the flow records (bcm_flowtask) of both flows are kept under the status row, which holds both statuses
            org.set("ecdataid", status == null ? 0L : status.getLong("id"));
            org.set("pcdataid", status == null ? 0L : status.getLong("id"));
        }
        return orgs;
    }

    /**
     * A stage operation ("stageoptype": 1 commit, 2 back, 3 approve) on the flow status of the default currency
     * ("isEc" EC: flowstatus) or of the parent currency (pcflowstatus) of the item's organisations, with their direct
     * children ("includeson" 2) or all organisations below them (3). Flow codes: A not submitted, B submitted, then
     * the flow status of each approval step of the merge flow (bcm_flowstep, FlowStepServiceHelper.getBeforeFlowSteps); a commit takes A to B, a back
     * any status but A to A, an approval at a step ("stepid") the status of the step before it (B before the first) to
     * the step's own (without a step, B to C); an organisation in another status is reported, and so is an archived one.
     */
    public ResultBox stageOp(FixedItem fixedItem, Map<String,Object> resultMap) {
        ResultBox result = ResultBox.of();
        kd.fi.bcm.common.enums.StageOpTypeEnum op = kd.fi.bcm.common.enums.StageOpTypeEnum.getEnumByCode(String.valueOf(resultMap.get("stageoptype")));
        if (op == null) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("未知的流程操作 %s。", "MergeControlService_9", "fi-bcm-business"), resultMap.get("stageoptype")));
            return result;
        }
        Map<Long, String> orgs = orgsOf(fixedItem);
        String includeSon = String.valueOf(resultMap.get("includeson"));
        if ("2".equals(includeSon) || "3".equals(includeSon)) {
            for (Long orgId : new java.util.ArrayList<>(orgs.keySet())) {
                DynamicObjectCollection below = "2".equals(includeSon) ? getOrgTree(fixedItem, orgId, null, false, false)
                        : getOrgTreeSimple(fixedItem, orgId, false, false, false);
                below.forEach(org -> orgs.put(org.getLong("id"), org.getString("number")));
            }
        }
        String field = "PC".equals(resultMap.get("isEc")) ? "pcflowstatus" : "flowstatus";
        Pair<String, String> step = op == kd.fi.bcm.common.enums.StageOpTypeEnum.APPR ? approvalStep(fixedItem.getModelId(), resultMap.get("stepid")) : null;
        String from = op == kd.fi.bcm.common.enums.StageOpTypeEnum.COMMIT ? "A" : step != null ? step.p1 : null;
        String to = op == kd.fi.bcm.common.enums.StageOpTypeEnum.COMMIT ? "B" : step != null ? step.p2 : "A";
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), field + ",archivestatus");
        List<DynamicObject> toSave = new java.util.ArrayList<>(orgs.size());
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            String status = row == null || row.getString(field) == null || row.getString(field).isEmpty() ? "A" : row.getString(field);
            if (row != null && "B".equals(row.getString("archivestatus"))) {
                result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 已归档。", "MergeControlService_1", "fi-bcm-business"), org.getValue()));
            } else if (from == null ? "A".equals(status) : !from.equals(status)) {
                result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s：流程状态为 %3$s，不能执行%2$s。", "MergeControlService_10", "fi-bcm-business"), org.getValue(), op.getText(), status));
            } else {
                if (row == null) {
                    row = newStatusRow(fixedItem, org.getKey());
                }
                row.set(field, to);
                toSave.add(row);
            }
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            recordFlowTasks(fixedItem.getModelId(), toSave, op, to, resultMap.get("opinion"));
        }
        return result;
    }

    /**
     * Records the stage operation on each status row (bcm_flowtask, read by the flow view bcm_viewdealinfo): the row, the
     * merge flow step of the status reached, the user, the operation's code, the time and the opinion.
     */
    private static void recordFlowTasks(long modelId, List<DynamicObject> rows, kd.fi.bcm.common.enums.StageOpTypeEnum op, String status, Object opinion) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("module", "=", kd.fi.bcm.common.enums.StepModuleEnum.MERGE.getCode()));
        filter.and(new kd.bos.orm.query.QFilter("flowstatus", "=", status));
        DynamicObject step = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_flowstep", "id", new kd.bos.orm.query.QFilter[]{filter});
        java.util.Date now = new java.util.Date();
        DynamicObject[] tasks = new DynamicObject[rows.size()];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_flowtask");
            tasks[i].set("bizid", rows.get(i).getLong("id"));
            tasks[i].set("flowstep", step == null ? null : step.getLong("id"));
            tasks[i].set("actor", kd.bos.context.RequestContext.get().getCurrUserId());
            tasks[i].set("action", op.getCode());
            tasks[i].set("finishtime", now);
            tasks[i].set("opinion", opinion);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(tasks);
    }

    /**
     * The flow statuses (from, to) of an approval at the merge flow step stepId of the model: the status of the
     * approval step before it in order (B, submitted, before the first) and the step's own; B to C when no step of the
     * model is named.
     */
    private static Pair<String, String> approvalStep(long modelId, Object stepId) {
        String from = "B";
        for (DynamicObject step : kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper.getBeforeFlowSteps(modelId)) {
            if (step.getString("id").equals(String.valueOf(stepId))) {
                return Pair.onePair(from, step.getString("flowstatus"));
            }
            from = step.getString("flowstatus");
        }
        return Pair.onePair("B", "C");
    }

    /** The report calculation of the item's organisations now (MergeControlHelper.execCalculate); a failure is raised. */
    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition mergeCondition) {
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, mergeCondition);
        if (!result.isSuccess()) {
            throw new kd.bos.exception.KDBizException(result.getMessageText());
        }
    }

    /** Reminds the model's administrators of the organisations below currentOrg not yet submitted; null when sent, else why not. */
    public String taskReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        return remind(fixedItem, currentOrg, kd.fi.bcm.common.enums.log.OpItemEnum.TASK_REMINDER.getName());
    }

    /**
     * Confirms (isComplete) the check results of the item's organisations (with all organisations below them when
     * includeChildren), check status C or B to D, or takes a confirmed one back to its check result; an organisation
     * not checked, or already in the status asked for, is skipped and reported.
     */
    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        if (Boolean.TRUE.equals(includeChildren)) {
            for (Long orgId : new java.util.ArrayList<>(orgs.keySet())) {
                getOrgTreeSimple(fixedItem, orgId, false, false, false).forEach(org -> orgs.put(org.getLong("id"), org.getString("number")));
            }
        }
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "checkstatus");
        Map<Long, Pair<String, String>> checked = isComplete ? java.util.Collections.emptyMap()
                : getChkCheckResult(fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(), fixedItem.getPeriodId(), orgs.keySet(), null);
        List<DynamicObject> toSave = new java.util.ArrayList<>(orgs.size());
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            String status = row == null ? null : row.getString("checkstatus");
            if (isComplete && ("B".equals(status) || "C".equals(status))) {
                row.set("checkstatus", "D");
                toSave.add(row);
            } else if (!isComplete && "D".equals(status)) {
                Pair<String, String> check = checked.get(org.getKey());
                row.set("checkstatus", check == null ? "C" : check.p1);
                toSave.add(row);
            } else {
                result.addError(String.format(status == null || status.isEmpty() || "A".equals(status) ? kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 未检查。", "MergeControlService_11", "fi-bcm-business")
                        : isComplete ? kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 已确认。", "MergeControlService_12", "fi-bcm-business") : kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 未确认。", "MergeControlService_13", "fi-bcm-business"), org.getValue()));
            }
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** Versions the item's organisations (and those the include option adds), copying the quoted scenario's cells when asked. */
    public ResultBox versioned(FixedItem fixedItem, Map<String,Object> resultMap) {
        return setVersioned(fixedItem, resultMap, true);
    }
}
