/*
 * Finds selected adjustments whose entry rows name the same linkage source row as another row of
 * the same model, scenario, year and period, and reports them in an OperationResult. excute fills
 * the result field that getOperationResult and the background run read, so it must run before
 * either of them. asynexcute runs excute on a thread and passes the result to the progress log.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Checks the linkage entries of the selected adjustments for repeated targets: an entry row made by a
 * linkage names the row it comes from (linksource); two rows of the model, scenario, year and period that
 * name the same source row repeat the linkage. Each selected adjustment with such a row fails, named with
 * its number and the repeated rows' sequence.
 */
public class AdjustCheckTarLinkRepeatOperation {
    private OperationResult operationResult;
    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final List<Long> adjustIds;

    public AdjustCheckTarLinkRepeatOperation(long modelId, long scenario, long year, long period, List<Long> adjustIds) {
        this.modelId = modelId;
        this.scenarioId = scenario;
        this.yearId = year;
        this.periodId = period;
        // The list is copied, so later changes to the caller's list do not reach the check; a null
        // list becomes empty, which gives a count of zero and a result with no success or error
        // ids.
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
    }

    /** The check in the background, under a progress record whose log names each adjustment that failed. */
    public void asynexcute() {
        AdjustOperationThreadHelper.excuteInThread(AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION, AdjustOperationThreadHelper.dimensionsOf(modelId, scenarioId, yearId, periodId), new OperationRunable() {
            @Override
            public int getCount() {
                return adjustIds.size();
            }

            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                // excute must run first, because it sets the operationResult field that the next
                // line hands to the progress log.
                excute();
                log.addResult(operationResult);
            }
        });
    }

    public void excute() {
        operationResult = new OperationResult();
        // Every adjustment of the period is loaded, not only the selected ones, so a selected row
        // can be matched with a row of another adjustment; the map also gives the number shown in
        // each error.
        Map<Long, String> numbers = new HashMap<>(16);
        QFilter period = new QFilter("model", "=", modelId).and(new QFilter("scenario", "=", scenarioId))
                .and(new QFilter("year", "=", yearId)).and(new QFilter("period", "=", periodId));
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number", period.toArray())) {
            numbers.put(adjust.getLong("id"), adjust.getString("number"));
        }
        Map<Long, List<DynamicObject>> bySource = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_rptadjustdata", "id,adjust,linksource,dseq",
                new QFilter[]{new QFilter("adjust", "in", numbers.keySet()), new QFilter("linksource", "!=", 0L)})) {
            // A linksource of zero marks a row not made by a linkage, so such rows stay out of the
            // grouping even though the query already leaves them out.
            if (row.getLong("linksource") != 0L) {
                bySource.computeIfAbsent(row.getLong("linksource"), k -> new ArrayList<>(2)).add(row);
            }
        }
        Map<Long, StringBuilder> repeated = new HashMap<>(8);
        for (List<DynamicObject> rows : bySource.values()) {
            // A source named by only one row is not repeated. A group still counts rows of
            // unselected adjustments: if a row with dseq 2 in selected X and a row with dseq 5 in
            // unselected Y both name source 900, X fails with "2" and Y is not reported.
            if (rows.size() < 2) {
                continue;
            }
            for (DynamicObject row : rows) {
                long adjustId = row.getLong("adjust");
                if (adjustIds.contains(adjustId)) {
                    StringBuilder seqs = repeated.computeIfAbsent(adjustId, k -> new StringBuilder());
                    // The comma goes only before the second and later sequences, so dseq 3 then 7
                    // gives "3,7".
                    seqs.append(seqs.length() == 0 ? "" : ",").append(row.getString("dseq"));
                }
            }
        }
        for (Long adjustId : adjustIds) {
            StringBuilder seqs = repeated.get(adjustId);
            if (seqs == null) {
                operationResult.addSuccessPkId(adjustId);
                continue;
            }
            OperateErrorInfo info = new OperateErrorInfo("checktarlinkrepeat", kd.bos.entity.validate.ErrorLevel.Error, adjustId);
            info.setMessage(String.format(ResManager.loadKDString("分录%1$s的第%2$s行联动目标重复。", "AdjustCheckTarLinkRepeatOperation_0",
                    "fi-bcm-business"), numbers.get(adjustId), seqs));
            operationResult.addErrorInfo(info);
        }
        // The result is successful only when no selected adjustment had a repeat; failing
        // adjustments appear as error infos beside the success ids of the rest.
        operationResult.setSuccess(repeated.isEmpty());
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
