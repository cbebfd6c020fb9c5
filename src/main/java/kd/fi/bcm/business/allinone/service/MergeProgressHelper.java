/*
 * Reads and updates merge progress records and derives the values shown for them. These are an
 * elapsed-time text, how many organisations a run has finished, whether a model has a running
 * merge, and status changes for a set of records. getFinishedCount reads the run's model,
 * scenario, year, period and organisation from the progress record. It then collects the merged
 * organisations from the merge control status and walks the organisation tree below the run's
 * organisation.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class MergeProgressHelper {

    public static String dealCostTime(Date beginTime, Date endTime, String costTimeStr) {
        // "Cost: 1h 2m 3s" style text for the time between begin and end; the given text when either is missing.
        if (beginTime == null || endTime == null) {
            return costTimeStr;
        }
        // Whole seconds, with milliseconds truncated; an end before the begin is clamped to 0, so
        // only a 0-second part is shown.
        long seconds = Math.max(0L, (endTime.getTime() - beginTime.getTime()) / 1000L);
        // Example: 3723 s gives 1 hour, 2 minutes, 3 seconds, and 125 s gives 2 minutes, 5 seconds
        // with no hour part. 3605 s still shows 0 minutes, because minutes appear whenever hours
        // do.
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        long secs = seconds % 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(kd.bos.dataentity.resource.ResManager.loadKDString("小时", "MergeProgressHelper_0", "fi-bcm-business"));
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append(kd.bos.dataentity.resource.ResManager.loadKDString("分", "MergeProgressHelper_1", "fi-bcm-business"));
        }
        text.append(secs).append(kd.bos.dataentity.resource.ResManager.loadKDString("秒", "MergeProgressHelper_2", "fi-bcm-business"));
        return String.format(kd.bos.dataentity.resource.ResManager.loadKDString("耗时：%s", "MergeProgressHelper_3", "fi-bcm-business"), text);
    }

    /**
     * The organisations a merge run has processed so far: the single organisations whose parent is merged and the
     * merge organisations merged (their merge control status calculated, "B", for the run's scenario, year and
     * period), among the run's organisation and those below it.
     */
    public static Pair<Integer,Integer> getFinishedCount(Long progressId) {
        DynamicObject progress = kd.bos.servicehelper.QueryServiceHelper.queryOne(PROGRESS,
                "issueid,scenarioid,yearid,periodid,orgid", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", progressId)});
        long modelId = progress.getLong("issueid");
        kd.bos.orm.query.QFilter calculated = new kd.bos.orm.query.QFilter("model", "=", modelId);
        calculated.and(new kd.bos.orm.query.QFilter("scenario", "=", progress.getLong("scenarioid")));
        calculated.and(new kd.bos.orm.query.QFilter("year", "=", progress.getLong("yearid")));
        calculated.and(new kd.bos.orm.query.QFilter("period", "=", progress.getLong("periodid")));
        calculated.and(new kd.bos.orm.query.QFilter("calculatestatus", "=", "B"));
        // Ids of every organisation whose calculation status is B for the run's scenario, year and
        // period, across all the model's currency rows.
        java.util.Set<Long> merged = new java.util.HashSet<>();
        for (DynamicObject status : kd.bos.servicehelper.QueryServiceHelper.query("bcm_mergecontrolstatus", "entity", calculated.toArray())) {
            merged.add(status.getLong("entity"));
        }
        // Shared counter filled by the recursion. Index 0 counts finished leaf organisations;
        // index 1 counts finished non-leaf ones, including the run's own organisation.
        int[] leafAndSubFinished = new int[2];
        countFinished(modelId, progress.getLong("orgid"), merged, leafAndSubFinished);
        return Pair.onePair(leafAndSubFinished[0], leafAndSubFinished[1]);
    }

    private static void countFinished(long modelId, long orgId, java.util.Set<Long> merged, int[] leafAndSubFinished) {
        if (merged.contains(orgId)) {
            leafAndSubFinished[1]++;
        }
        // One query per visited non-leaf organisation, for its direct children in the model's
        // tree.
        for (DynamicObject child : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,isleaf",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId), new kd.bos.orm.query.QFilter("parent", "=", orgId)})) {
            if (child.getBoolean("isleaf")) {
                // A leaf counts only when its parent (the organisation being visited) is merged,
                // not by its own status. Example: root R is merged with leaves L1 and L2, and an
                // unmerged child S holds leaf L3; this gives leaves 2 and merged 1.
                leafAndSubFinished[0] += merged.contains(orgId) ? 1 : 0;
            } else {
                // Non-leaf children are walked the same way, so their own merge status and their
                // leaves are counted too.
                countFinished(modelId, child.getLong("id"), merged, leafAndSubFinished);
            }
        }
    }

    public static DynamicObject getMergeProgress(Long progressId) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne(PROGRESS, "id,fstatus,begintime,endtime,failedlog,tasktype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", progressId)});
    }

    /** Merge progress records: issueid (model), orgid, yearid, periodid, fstatus (ProgressStatusEnum), times, counts. */
    private static final String PROGRESS = "bcm_mergeprogressentity";


    public static boolean hasMergeExecute(long modelId) {
        // Whether a merge of the model is running (a progress record in status "0").
        return kd.bos.servicehelper.QueryServiceHelper.exists(PROGRESS, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("issueid", "=", modelId), new kd.bos.orm.query.QFilter("fstatus", "=", "0")});
    }

    public static DynamicObjectCollection queryProgress(String selectFields, QFBuilder filterBuilder) {
        // A null builder means no filter, so every progress record is returned.
        return kd.bos.servicehelper.QueryServiceHelper.query(PROGRESS, selectFields, filterBuilder == null ? new kd.bos.orm.query.QFilter[0] : filterBuilder.toArray());
    }

    public static void updateStatus(String code, List<Long> primaryKeyValue) {
        // Sets the status of the given progress records.
        if (primaryKeyValue == null || primaryKeyValue.isEmpty()) {
            return;
        }
        // Ids with no record are not loaded, and only the loaded rows are saved with the new code;
        // nothing is saved when none match.
        DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(PROGRESS, "id,fstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", primaryKeyValue)});
        for (DynamicObject row : rows) {
            row.set("fstatus", code);
        }
        if (rows.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.update(rows);
        }
    }
}
