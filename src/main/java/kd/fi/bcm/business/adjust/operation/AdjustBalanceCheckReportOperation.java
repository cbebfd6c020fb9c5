/*
 * Runs a debit and credit balance check over a fixed list of adjustment ids on a background thread
 * and logs one result for each id in a progress record. The constructor copies the ids, and
 * asynexcute hands a runnable to the thread helper, which reports the id count as the expected
 * total. The runnable loads the adjustments, checks each one's entry rows, and then logs a failure
 * for each id that did not load.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The balance check of the list's selected adjustments, in the background: each adjustment that
 * must balance and has a balance group (of its entry rows) whose debit and credit differ is
 * counted as failed, with its number and group in the progress record's log.
 */
public class AdjustBalanceCheckReportOperation {
    private final long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final List<Long> adjustIds;

    public AdjustBalanceCheckReportOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> adjustIds) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        // Copying the list keeps later changes to the caller's list out of the check, and a null
        // list becomes empty, so the count is zero.
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
    }

    public void asynexcute() {
        AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CHECK_BALANCE_OPERATION, AdjustOperationThreadHelper.dimensionsOf(modelId, scenarioId, yearId, periodId), new OperationRunable() {
            @Override
            public int getCount() {
                return adjustIds.size();
            }

            @Override
            public void run(java.util.Map<String, Object> f7Map, AdjRecordLog log) {
                // The ids that actually load are collected so that the second loop can report the
                // ones missing from the store.
                java.util.Set<Long> found = new java.util.HashSet<>();
                for (DynamicObject adjust : BusinessDataServiceHelper.load("bcm_rptadjust", "id,number,balancetype", new QFilter("id", "in", adjustIds).toArray())) {
                    found.add(adjust.getLong("id"));
                    DynamicObject[] rows = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,groupnum,debit,credit",
                            new QFilter("adjust", "=", adjust.getPkValue()).toArray());
                    // A null group counts as a success. Any other value is the unbalanced group,
                    // which the failure message quotes together with the adjustment's number.
                    String group = AdjustSaveOperation.unbalancedGroup(adjust, rows);
                    if (group == null) {
                        log.addSuccess(1);
                    } else {
                        log.addFailed(1, String.format(ResManager.loadKDString("分录%1$s的组%2$s借贷不平衡。", "AdjustBalanceCheckReportOperation_0",
                                "fi-bcm-business"), adjust.getString("number"), group));
                    }
                }
                // Each requested id that was not loaded is logged as one failure that quotes the
                // id, so every requested id gets a result.
                for (Long id : adjustIds) {
                    if (!found.contains(id)) {
                        log.addFailed(1, String.format(ResManager.loadKDString("分录%s不存在或已被删除。", "AdjustFlowOperation_0", "fi-bcm-business"), id));
                    }
                }
            }
        });
    }
}
