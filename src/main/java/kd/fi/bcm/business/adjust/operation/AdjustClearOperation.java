/*
 * Deletes the selected adjustments and their entry rows and reports each refused adjustment as an
 * error. excute builds the OperationResult that getOperationResult returns. asynexcute creates a
 * progress record sized to the selection and runs excute in the background, returning that result
 * to the runner.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Deletes adjustments (bcm_rptadjust) with their entry rows (bcm_rptadjustdata); a submitted,
 * audited or ratified adjustment is kept and reported.
 */
public class AdjustClearOperation {
    private AdjustOperationContext actx;
    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final List<Long> adjustIds;
    private OperationResult operationResult;

    public AdjustClearOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        // The list is copied from the caller's; a null list becomes empty, so nothing is queried
        // for deletion.
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
    }

    /** Deletes in the background under a progress record of the deletion. */
    public void asynexcute() {
        // The record is made before the background run starts, with the number of selected ids as
        // its total.
        Object record = AdjustOperationThreadHelper.createAdjustOperRecord(AdjustOperTypeEnum.DELETEOPERATION, modelId, scenarioId, yearId, periodId,
                adjustIds.size());
        AdjustOperationThreadHelper.runUnderRecord("bcm-adjustclear", record, adjustIds.size(), () -> {
            excute();
            return operationResult;
        });
    }

    public void excute() {
        operationResult = new OperationResult();
        // The bill count is the number of selected ids, including any that the query below no
        // longer finds; such ids get neither a success id nor an error.
        operationResult.setBillCount(adjustIds.size());
        List<Object> deletable = new ArrayList<>(adjustIds.size());
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id,number,status", new QFilter("id", "in", adjustIds).toArray())) {
            // A null status is read as empty and whitespace is trimmed, so an adjustment with no
            // status is deletable.
            String status = adjust.getString("status") == null ? "" : adjust.getString("status").trim();
            if (RptAdjustStatusEnum.COMMIT.status().equals(status) || RptAdjustStatusEnum.AUDIT.status().equals(status)
                    || RptAdjustStatusEnum.RATIFY.status().equals(status)) {
                OperateErrorInfo error = new OperateErrorInfo(AdjustOperTypeEnum.DELETEOPERATION.getOperation(), ErrorLevel.Error, adjust.get("id"));
                error.setMessage(String.format(ResManager.loadKDString("分录%1$s状态为“%2$s”，不能删除。", "AdjustClearOperation_0", "fi-bcm-business"),
                        adjust.getString("number"), RptAdjustStatusEnum.getStatusEnumBy(status).text()));
                operationResult.addErrorInfo(error);
            } else {
                deletable.add(adjust.get("id"));
            }
        }
        // Entry rows are deleted before their adjustments, and both deletes select by the same
        // ids. When nothing is deletable, no delete is issued.
        if (!deletable.isEmpty()) {
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", deletable).toArray());
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", deletable).toArray());
            // Ids become success ids only after both deletes have returned.
            deletable.forEach(operationResult::addSuccessPkId);
        }
        // Success means no adjustment was refused; one refused adjustment makes the whole result
        // unsuccessful even when others were deleted.
        operationResult.setSuccess(operationResult.getAllErrorInfo().isEmpty());
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }
}
