/*
 * Rebuilds the linkage entries of the selected adjustments and records one success or failure per
 * adjustment in an AdjRecordLog. asynexcute registers a background run over the given model,
 * scenario, year and period whose count is the number of ids, and that run calls excute with its
 * log. excute can also be called directly with any log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The list's "make linkage" for the selected adjustments, in the background under a progress record: the
 * linkage of each adjustment being edited (temporarily saved, saved or sent back) is made again
 * (LinkageMappingService.rebuildLinkage); submitted and audited ones are left out and counted as failed, as is
 * one whose linkage rows lack members.
 */
public class AdjustCreateLinkageOperation {
    private AdjustOperationContext actx;
    private final long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final List<Long> adjustIds;
    private final boolean keepModified;

    public AdjustCreateLinkageOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> pks, boolean isKeepModified) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        // The ids are copied from the caller's list; a null list becomes empty, giving a count of
        // zero and no log entries.
        this.adjustIds = pks == null ? new ArrayList<>(0) : new ArrayList<>(pks);
        this.keepModified = isKeepModified;
    }

    public void asynexcute() {
        AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION, AdjustOperationThreadHelper.dimensionsOf(modelId, scenarioId, yearId, periodId), new OperationRunable() {
            @Override
            public int getCount() {
                return adjustIds.size();
            }

            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                // Results go straight into the run's log; the class keeps no result of its own.
                excute(log);
            }
        });
    }

    /** Makes the linkages, each adjustment counted in the log. */
    public void excute(AdjRecordLog log) {
        // Only these three statuses count as being edited; any other status, null included, fails
        // with the submitted-or-audited message.
        List<String> editing = java.util.Arrays.asList(RptAdjustStatusEnum.TEMPSAVE.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.BACK.status());
        java.util.Set<Long> found = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number,status", new QFilter("id", "in", adjustIds).toArray())) {
            // Ids the query returns are noted, so the last loop can report the selected ids that
            // no longer exist.
            found.add(adjust.getLong("id"));
            if (!editing.contains(adjust.getString("status"))) {
                log.addFailed(1, String.format(ResManager.loadKDString("分录%s已提交或审核，未生成联动。", "AdjustCreateLinkageOperation_0", "fi-bcm-business"), adjust.getString("number")));
                continue;
            }
            // A separate service is built for each adjustment with a one-id list, so each linkage
            // is rebuilt and judged on its own; keepModified is passed through unchanged.
            LinkageDataCollector linkage = new LinkageMappingService(modelId, yearId, scenarioId, periodId,
                    java.util.Collections.singletonList(adjust.getLong("id")), Boolean.valueOf(keepModified)).rebuildLinkage();
            // createLinkageIsOk is asked about this adjustment's id. A false answer fails the
            // adjustment with the incomplete-members message, although the rebuild itself has
            // already run.
            if (linkage.createLinkageIsOk(adjust.getLong("id"))) {
                log.addSuccess(1);
            } else {
                log.addFailed(1, String.format(ResManager.loadKDString("分录%s生成的联动分录有维度成员不完整。", "AdjustCreateLinkageOperation_1", "fi-bcm-business"), adjust.getString("number")));
            }
        }
        for (Long id : adjustIds) {
            // Each selected id the query did not return counts as one failure naming the id, since
            // no number is known for it.
            if (!found.contains(id)) {
                log.addFailed(1, String.format(ResManager.loadKDString("分录（id：%s）不存在或已被删除，未生成联动。", "AdjustCreateLinkageOperation_2", "fi-bcm-business"), id));
            }
        }
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }
}
