/*
 * Turns adjustment operations into background work: run wraps each piece of work in an
 * OperationRunable and hands it to AdjustOperationThreadHelper.excuteInThread under the context's
 * dimensions, with a count for its progress record. Continuation finds its sources first
 * (continuedSources), then copies them in the background and links each copy to its source
 * (continueAdjustments). Merge copies the first selected adjustment, moves the other adjustments'
 * rows onto that copy, and then clears all the selected ones. Sharing bypasses run and goes
 * straight to the thread helper's share operation.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.adjust.operation.AdjustCopyOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/** Hands operations on adjustments to the background, each under a progress record of its kind. */
public class AdjustOperTaskSchedulePlan {

    /**
     * Continues the organisations' continued adjustments into the context's period: those of the
     * period before that continue each period (period continuation), or within the year (year
     * continuation, not into a year's first period), each copied once with the adjustment it
     * continues (extendfrom) and recorded in the continuation history.
     */
    public static void dispatchContinueTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum operType, HashSet<Long> orgIds, HashMap<Object,Object> params) {
        // Sources are found in the caller's thread, before the background work starts, so their
        // number can serve as the progress record's count.
        List<Long> sources = continuedSources(ctx, operType, orgIds);
        run(ctx, operType, sources.size(), log -> continueAdjustments(ctx, sources, log));
    }

    /** The organisations' adjustments of the kind of continuation that are to be continued into the context's period and are not yet. */
    public static List<Long> continuedSources(AdjustOperationContext ctx, AdjustOperTypeEnum operType, Set<Long> orgIds) {
        // Only YEARCONTINUEOPERATION counts as yearly; any other type continues period by period.
        boolean yearly = operType == AdjustOperTypeEnum.YEARCONTINUEOPERATION;
        String modelNum = ctx.getModelNum();
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, ctx.getPeriodNum(), false);
        // By default the source period lies in the context's own year; only the per-period case at
        // a year's first period moves to the year before.
        String lastYear = ctx.getFyNum();
        // Year continuation stops at a year's first period: lastPeriod stays empty and no sources
        // are found.
        if (!lastPeriod.isPresent() && !yearly) {
            Optional<String> yearBefore = PeriodUtils.getLastYear(modelNum, ctx.getFyNum());
            // With no year before the context's, lastYear is null, so the filter below is skipped
            // and the list stays empty.
            lastYear = yearBefore.orElse(null);
            lastPeriod = Optional.ofNullable(lastYear == null ? null : lastStandardMonth(ctx.getModelId()));
        }
        List<Long> sources = new ArrayList<>(16);
        if (lastPeriod.isPresent() && lastYear != null) {
            QFilter filter = new QFilter("model", "=", ctx.getModelId());
            filter.and(new QFilter("scenario", "=", ctx.getScenarioId()));
            filter.and(new QFilter("year.number", "=", lastYear));
            filter.and(new QFilter("period.number", "=", lastPeriod.get()));
            // The journal type decides which adjustments take part: YEAR ones for year
            // continuation, PERIOD ones for period continuation.
            filter.and(new QFilter("journaltype", "=", yearly ? JournalTypeEnum.YEAR.getKey() : JournalTypeEnum.PERIOD.getKey()));
            // A null or empty orgIds puts no limit on the organisation.
            if (orgIds != null && !orgIds.isEmpty()) {
                filter.and(new QFilter("entity", "in", orgIds));
            }
            for (DynamicObject source : QueryServiceHelper.query("bcm_rptadjust", "id", filter.toArray())) {
                // A source that already has a copy in the context's year and period pointing back
                // to it through extendfrom is skipped, so running this again adds no second
                // continuation.
                boolean continued = QueryServiceHelper.exists("bcm_rptadjust", new QFilter[]{new QFilter("extendfrom", "=", source.getLong("id")),
                        new QFilter("period", "=", ctx.getPeriodId()), new QFilter("year", "=", ctx.getFyId())});
                if (!continued) {
                    sources.add(source.getLong("id"));
                }
            }
        }
        return sources;
    }

    /** Copies each adjustment into the context's period as its continuation (extendfrom, saved status), with its history; the copy's result goes to the log. */
    public static void continueAdjustments(AdjustOperationContext ctx, List<Long> sources, AdjRecordLog log) {
        AdjustCopyOperation copy = new AdjustCopyOperation(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), sources, false);
        copy.excute();
        ArrayList<DynamicObject> continued = new ArrayList<>(sources.size());
        // Each entry pairs a source id with the id of its copy.
        for (Map.Entry<Long, Long> pair : copy.getSrc2tarAdjustIdMap().entrySet()) {
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle(pair.getValue(), "bcm_rptadjust");
            adjust.set("extendfrom", pair.getKey());
            // A continuation starts out saved, whatever the status of its source.
            adjust.set("status", RptAdjustStatusEnum.SAVE.status());
            continued.add(adjust);
        }
        SaveServiceHelper.save(continued.toArray(new DynamicObject[0]));
        // The history is written after the copies are saved, from the same objects.
        AdjustmentServiceHelper.saveContinueHistory(continued);
        log.addResult(copy.getOperationResult());
    }

    /** The last month of a year in the model (the standard month after which a new year starts). */
    private static String lastStandardMonth(long modelId) {
        String last = null;
        // Months are checked in STANDARD_MONTH_PERIOD order, and the last one the model has wins;
        // when it has none the result is null, so no sources are found.
        for (String month : PeriodUtils.STANDARD_MONTH_PERIOD) {
            if (QueryServiceHelper.exists("bcm_periodmembertree", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", month)})) {
                last = month;
            }
        }
        return last;
    }

    /**
     * The list's operations on selected adjustments: sharing them to the organisation of the
     * parameters (mergeorg), or merging them (at least two, all being edited) into one new
     * adjustment with all their rows, the merged ones deleted.
     */
    public static void dispatchOperTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum operType, List<Long> adjustIds, Map<?,?> params) {
        if (operType == AdjustOperTypeEnum.SHAREOPERATION) {
            com.google.common.collect.Multimap<Long, Long> orgs = com.google.common.collect.ArrayListMultimap.create();
            // mergeorg may arrive as a Number or as text; text that is not a number, or a missing
            // value, makes Long.parseLong throw.
            Object org = params.get("mergeorg");
            for (Long adjustId : adjustIds) {
                orgs.put(adjustId, org instanceof Number ? ((Number) org).longValue() : Long.parseLong(String.valueOf(org)));
            }
            // Sharing does not go through run, so it gets no count here.
            AdjustOperationThreadHelper.shareAdjustOperation(dimensionsOf(ctx), true, orgs, new HashMap<>());
            return;
        }
        // Any operation type other than sharing is handled as a merge.
        run(ctx, operType, adjustIds.size(), log -> {
            for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "number,status", new QFilter("id", "in", adjustIds).toArray())) {
                // A null status is treated as empty, and surrounding spaces are ignored before
                // comparing.
                String status = adjust.getString("status") == null ? "" : adjust.getString("status").trim();
                if (RptAdjustStatusEnum.COMMIT.status().equals(status) || RptAdjustStatusEnum.AUDIT.status().equals(status)
                        || RptAdjustStatusEnum.RATIFY.status().equals(status)) {
                    // One committed, audited or ratified adjustment fails the whole batch (its
                    // count is every selected id), and nothing is copied.
                    log.addFailed(adjustIds.size(), String.format(kd.bos.dataentity.resource.ResManager.loadKDString("分录%s已提交，不能合并。",
                            "AdjustOperTaskSchedulePlan_0", "fi-bcm-business"), adjust.getString("number")));
                    return;
                }
            }
            // Only the first selected adjustment is copied; that copy becomes the merged
            // adjustment.
            AdjustCopyOperation copy = new AdjustCopyOperation(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                    adjustIds.subList(0, 1), false);
            copy.excute();
            Long mergedId = copy.getSrc2tarAdjustIdMap().get(adjustIds.get(0));
            // Without a copy, the copy's own result is logged and no rows are moved.
            if (mergedId == null) {
                log.addResult(copy.getOperationResult());
                return;
            }
            List<DynamicObject> rows = new ArrayList<>(16);
            // Rows of every other selected adjustment are loaded in full and re-pointed to the
            // merged copy.
            for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "*",
                    new QFilter("adjust", "in", adjustIds.subList(1, adjustIds.size())).toArray())) {
                row.set("adjust", mergedId);
                rows.add(row);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            // The clear covers every selected id, the first source included, but not the new copy.
            AdjustClearOperation clear = new AdjustClearOperation(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), adjustIds);
            clear.excute();
            log.addResult(clear.getOperationResult());
        });
    }

    private static Map<String, Object> dimensionsOf(AdjustOperationContext ctx) {
        return AdjustOperationThreadHelper.dimensionsOf(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
    }

    /**
     * count is what getCount reports for the progress record; f7Map from the thread helper is not
     * passed to the work.
     */
    private static void run(AdjustOperationContext ctx, AdjustOperTypeEnum operType, int count, java.util.function.Consumer<AdjRecordLog> work) {
        AdjustOperationThreadHelper.excuteInThread(operType, dimensionsOf(ctx), new OperationRunable() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                work.accept(log);
            }
        });
    }
}
