/*
 * Moves stored adjustments one step along their flow. excute loads the requested adjustments in
 * one query and then walks the ids in the caller's order. A missing id, an adjustment another user
 * holds, or a status the step refuses is reported through addError. Every other adjustment gets
 * the status from targetStatus and its operator from markOperator, and all changed ones are saved
 * together at the end. Subclasses replace only these two hooks, and asynexcute runs the same
 * excute on a pool thread under a progress record.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * A step of the adjustments' flow (submit, audit, ratify, and the cancelling steps in
 * AdjustFlowCancelOperation) on stored adjustments (bcm_rptadjust): each adjustment whose status
 * allows the step gets the step's status and its user and time; the others are reported.
 */
public class AdjustFlowOperation {
    private OperationResult operationResult;
    /**
     * When true, which is the default, each adjustment is checked against the edit lock before it
     * changes; setOpenMutex(false) skips that check.
     */
    private boolean openMutex = true;
    protected AdjustOperationContext ctx;
    protected List<Long> adjustIds;
    protected AdjustOperTypeEnum operType;

    /**
     * Leaves ctx, adjustIds and operType null, so a subclass using it must set them before excute
     * runs.
     */
    protected AdjustFlowOperation() {
    }

    public AdjustFlowOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        this.ctx = ctx;
        // The ids are copied into a new list, so later changes to the caller's list do not affect
        // the run; a null list becomes an empty one.
        this.adjustIds = adjustIds == null ? new ArrayList<>(0) : new ArrayList<>(adjustIds);
        this.operType = operType;
    }

    /** Runs the step in the background; its progress record (bcm_adjustprogressentity) counts what succeeded and failed. */
    public void asynexcute() {
        // The progress record is created and stored in the calling thread before the work is
        // queued, and its count is the number of requested ids.
        DynamicObject record = (DynamicObject) AdjustOperationThreadHelper.createAdjustOperRecord(operType, ctx.getModelId(),
                ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), adjustIds.size());
        AdjustOperationThreadHelper.runUnderRecord("bcm-adjustflow", record, adjustIds.size(), () -> {
            excute();
            return operationResult;
        });
    }

    public void excute() {
        // A new result is made per run, so running excute again does not mix in outcomes of an
        // earlier run; the bill count includes every requested id, duplicates too.
        operationResult = new OperationResult();
        operationResult.setBillCount(adjustIds.size());
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("bcm_rptadjust",
                "id,number,name,status,submitter,submittime,reviewer,reviewtime,ratifier,ratifytime,callbacker,callbacktime,cancelsubmitter,cancelsubmittime",
                new QFilter("id", "in", adjustIds).toArray());
        // Lets the loop below follow the caller's id order rather than the order the query
        // returns.
        Map<Long, DynamicObject> byId = new HashMap<>(adjusts.length * 2);
        for (DynamicObject adjust : adjusts) {
            byId.put(adjust.getLong("id"), adjust);
        }
        Date now = new Date();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        List<DynamicObject> changed = new ArrayList<>(adjusts.length);
        // An id listed twice reaches the same object again, already in its new status. No step
        // shown here accepts the status it leads to, so the repeat is reported as an error.
        for (Long id : adjustIds) {
            DynamicObject adjust = byId.get(id);
            if (adjust == null) {
                addError(id, String.format(ResManager.loadKDString("分录%s不存在或已被删除。", "AdjustFlowOperation_0", "fi-bcm-business"), id));
                continue;
            }
            String lockMessage = openMutex ? lockedByOther(id) : null;
            if (lockMessage != null) {
                addError(id, adjust.getString("number") + ": " + lockMessage);
                continue;
            }
            // The stored status is trimmed before lookup. An unknown status gives null, which
            // targetStatus refuses, and the error message then shows the raw stored value.
            RptAdjustStatusEnum from = RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status") == null ? null : adjust.getString("status").trim());
            RptAdjustStatusEnum to = targetStatus(from);
            if (to == null) {
                addError(id, String.format(ResManager.loadKDString("分录%1$s状态为“%2$s”，不能%3$s。", "AdjustFlowOperation_1", "fi-bcm-business"),
                        adjust.getString("number"), from == null ? adjust.getString("status") : from.text(), operType.getName()));
                continue;
            }
            // Only the in-memory object changes here; nothing is written until the single save
            // after the loop.
            adjust.set("status", to.status());
            markOperator(adjust, userId, now);
            changed.add(adjust);
            operationResult.addSuccessPkId(id);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        // Success means no id failed, so one missing or refused id makes the whole result
        // unsuccessful even though the others were saved.
        operationResult.setSuccess(operationResult.getAllErrorInfo().isEmpty());
    }

    /** The status that the step gives an adjustment in the given status; null when the step is not allowed there. */
    protected RptAdjustStatusEnum targetStatus(RptAdjustStatusEnum from) {
        if (from == null) {
            return null;
        }
        switch (operType) {
            case SUBMITOPERATION:
                return in(from, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT) ? RptAdjustStatusEnum.COMMIT : null;
            case AUDITOPERATION:
                return in(from, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.RATIFY) ? RptAdjustStatusEnum.AUDIT : null;
            case RATIFYOPERATION:
                return in(from, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.CANCEL_RATIFY) ? RptAdjustStatusEnum.RATIFY : null;
            default:
                return null;
        }
    }

    static boolean in(RptAdjustStatusEnum status, RptAdjustStatusEnum... allowed) {
        return Arrays.asList(allowed).contains(status);
    }

    /** Who did the step and when, in the step's own fields. */
    protected void markOperator(DynamicObject adjust, Long userId, Date now) {
        switch (operType) {
            case SUBMITOPERATION:
                adjust.set("submitter", userId);
                adjust.set("submittime", now);
                break;
            case AUDITOPERATION:
                adjust.set("reviewer", userId);
                adjust.set("reviewtime", now);
                break;
            case RATIFYOPERATION:
                adjust.set("ratifier", userId);
                adjust.set("ratifytime", now);
                break;
            default:
                break;
        }
    }

    /** The message when another user edits the adjustment; null when the current user may take it. */
    private static String lockedByOther(Long adjustId) {
        String id = String.valueOf(adjustId);
        // The lock state is read before asking for the lock, so the check below can tell a lock
        // taken by this call from one already held.
        boolean heldBefore = MutexServiceHelper.getLockInfo(id, "bcm_rptadjust", "adjustdata") != null;
        String message = AdjustmentServiceHelper.requestMutex(adjustId).p2;
        // A lock taken only for this check is released at once, so the step leaves no new lock
        // behind; a lock held before the call is kept.
        if (message == null && !heldBefore) {
            MutexServiceHelper.release(id, "bcm_rptadjust", "adjustdata");
        }
        return message;
    }

    protected void addError(Object adjustId, String message) {
        // Errors are keyed by the adjustment id, so each message can be matched to its adjustment.
        OperateErrorInfo info = new OperateErrorInfo(operType.getOperation(), kd.bos.entity.validate.ErrorLevel.Error, adjustId);
        info.setMessage(message);
        operationResult.addErrorInfo(info);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOpenMutex(boolean openMutex) {
        this.openMutex = openMutex;
    }
}
