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
                result.addError(org.getValue() + (archived ? " is already archived." : " is not archived."));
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

    public void batchCheckUpChk(FixedItem fixedItem, boolean containsChild, String checkType) {
        // Not done: the consistency-check engine is not in this repo.
    }

    public ResultBox cancelArchive(FixedItem fixedItem) {
        // Cancels the archive (archive status "A") of the item's organisations; one not archived is reported.
        return setArchiveStatus(fixedItem, "A");
    }

    public ResultBox cancelVersioned(FixedItem fixedItem, Map<String,Object> resultMap) {
        // Not done: the versioning engine of the merge control is not in this repo; the call is refused.
        return engineMissing("versioning");
    }

    public ResultBox checkCalculate(FixedItem fixedItem, OpItemEnum operation) {
        // An archived organisation's data is closed: the operation (calculation, conversion, contribution) is refused for it.
        ResultBox result = ResultBox.of();
        Map<Long, String> orgs = orgsOf(fixedItem);
        Map<Long, DynamicObject> rows = loadStatusRows(fixedItem, orgs.keySet(), "archivestatus");
        for (Map.Entry<Long, String> org : orgs.entrySet()) {
            DynamicObject row = rows.get(org.getKey());
            if (row != null && "B".equals(row.getString("archivestatus"))) {
                result.addError(org.getValue() + " is archived: cancel the archive before " + operation.getName() + ".");
            }
        }
        return result;
    }

    public ResultBox checkMerge(FixedItem fixedItem, OpItemEnum opItem) {
        // Only a merge organisation (one with children) is merged, and none that is archived (checkCalculate).
        ResultBox result = checkCalculate(fixedItem, opItem);
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bcm_entitymembertree", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("model", "=", fixedItem.getModelId()), new kd.bos.orm.query.QFilter("parent", "=", fixedItem.getEntityId())})) {
            result.addError(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("组织 %s 没有下级组织，不能执行%s。",
                    "MergeControlService_0", "fi-bcm-business"), fixedItem.getEntityNum(), opItem.getName()));
        }
        return result;
    }

    public ResultBox checkOnProcessing(FixedItem fixedItem) {
        // No merge engine runs in this repo, so no merge of the organisation can be in progress: no error.
        return ResultBox.of();
    }

    public MergeCondition defaultMergeCondition() {
        // A confirmed merge of the selected organisations (scope 1), every other option left at its first choice.
        MergeCondition condition = new MergeCondition();
        condition.setMergeScope(1);
        condition.setConfirmed(true);
        return condition;
    }

    public Long execAllMerge(FixedItem fixedItem) {
        // Not done: the merge engine is not in this repo, so no merge run (progress id) is started.
        return null;
    }

    public void execContribution(FixedItem fixedItem) {
        // Not done: the contribution-adjustment engine is not in this repo.
    }

    public void executeCalculate(String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber) {
        // Not done: the report calculation engine is not in this repo.
    }

    /**
     * Merges the item's organisation (MergeControlHelper.execMerge) under a merge progress record
     * (bcm_mergeprogressentity: running, then succeeded or failed with its log); the record's id.
     */
    public Long executeCslInOne(FixedItem fixedItem, MergeCondition condition) {
        DynamicObject progress = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_mergeprogressentity");
        progress.set("issueid", fixedItem.getModelId());
        progress.set("scenarioid", fixedItem.getScenarioId());
        progress.set("yearid", fixedItem.getFyId());
        progress.set("periodid", fixedItem.getPeriodId());
        progress.set("orgid", fixedItem.getEntityId());
        progress.set("fstatus", kd.fi.bcm.common.enums.ProgressStatusEnum.PROCESSING.getCode());
        progress.set("begintime", new java.util.Date());
        DynamicObjectCollection below = getOrgTreeSimple(fixedItem, fixedItem.getEntityId(), false, false, false);
        int merges = (int) below.stream().filter(org -> !org.getBoolean("isleaf")).count();
        progress.set("orgleafcount", below.size() - merges);
        progress.set("orgsubcount", merges + 1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{progress});
        ResultBox result;
        try {
            result = MergeControlHelper.execMerge(fixedItem, condition);
        } catch (RuntimeException e) {
            result = ResultBox.of();
            result.addError(e.getMessage());
        }
        progress.set("fstatus", result.isSuccess() ? kd.fi.bcm.common.enums.ProgressStatusEnum.SUCCESS.getCode()
                : kd.fi.bcm.common.enums.ProgressStatusEnum.FAIL.getCode());
        progress.set("failedlog", result.isSuccess() ? null : result.getMessageText());
        progress.set("endtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{progress});
        return progress.getLong("id");
    }

    public void fillCtxProgressIdByLeafOrg(FixedItem fixedItem, ExecuteContext ctx, String code) {
        // Not done: merge progress records belong to the merge engine, which is not in this repo.
    }

    public void fillCtxProgressIdForMergeSum(FixedItem fixedItem, ExecuteContext ctx, String code) {
        // Not done: merge progress records belong to the merge engine, which is not in this repo.
    }

    public ExecuteContext fillExecuteContextForTask(FixedItem fixedItem, MergeCondition condition) {
        // Not done: the execution context is built for the merge engine, which is not in this repo.
        return null;
    }

    public Map<Long,Pair<String,String>> getChkCheckResult(long modelId, long scenarioId, long yearId, long periodId, Set<Long> memberIds, String processType) {
        // Not done: how check reports (bcm_chkreport) map to the per-process check status codes is not known here; callers fall back to the calculation status.
        return null;
    }

    public MergeCondition getDefaultCalculateCondition() {
        return defaultCalculateCondition;
    }

    private static ResultBox engineMissing(String what) {
        ResultBox result = ResultBox.of();
        result.addError("The " + what + " engine is not available.");
        return result;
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
        "flowstatus", "pcflowstatus", "calculatestatus", "pccalculatestatus", "archivestatus", "convertflowstatus"};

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

    public void mergeReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        // Not done: the message service that sends reminders is not in this repo.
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
                "entity,flowstatus,pcflowstatus,calculatestatus,pccalculatestatus,archivestatus,convertflowstatus",
                new kd.bos.orm.query.QFilter[]{filter})) {
            statusByOrg.putIfAbsent(status.getLong("entity"), status);
        }
        for (DynamicObject org : orgs) {
            DynamicObject status = statusByOrg.get(org.getLong("id"));
            for (int i = 7; i < MC_ROW_FIELDS.length; i++) {
                org.set(MC_ROW_FIELDS[i], status == null ? null : status.get(MC_ROW_FIELDS[i]));
            }
        }
        return orgs;
    }

    public ResultBox stageOp(FixedItem fixedItem, Map<String,Object> resultMap) {
        // Not done: the merge stage engine of the merge control is not in this repo; the call is refused.
        return engineMissing("merge stage");
    }

    public void syncExecuteCalculate(FixedItem fixedItem, MergeCondition mergeCondition) {
        // Not done: the report calculation engine is not in this repo.
    }

    public String taskReminder(FixedItem fixedItem, DynamicObject currentOrg) {
        // Not done: the message service that sends reminders is not in this repo; the failure text says so.
        return "The message service is not available.";
    }

    public ResultBox updateCheckStatus(FixedItem fixedItem, boolean isComplete, Boolean includeChildren) {
        // Not done: the check-status engine of the merge control is not in this repo; the call is refused.
        return engineMissing("check-status");
    }

    public ResultBox versioned(FixedItem fixedItem, Map<String,Object> resultMap) {
        // Not done: the versioning engine of the merge control is not in this repo; the call is refused.
        return engineMissing("versioning");
    }
}
