/*
 * Cancels steps of the adjustment flow by overriding the two hooks that AdjustFlowOperation.excute
 * calls for each loaded adjustment. targetStatus picks the status that the cancelling step leads
 * to, and markOperator records who did it and when. Loading, the lock check, error reporting and
 * the final save stay in the base class.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** The cancelling steps of the flow: send back, cancel a submit, cancel a ratification. */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    public AdjustFlowCancelOperation(AdjustOperationContext ctx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        super(ctx, adjustIds, operType);
    }

    /** Sent back from submitted or audited; a cancelled submit is saved again; a cancelled ratification is submitted again. */
    @Override
    protected RptAdjustStatusEnum targetStatus(RptAdjustStatusEnum from) {
        if (from == null) {
            return null;
        }
        switch (operType) {
            case BACKOPERATION:
                return in(from, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT) ? RptAdjustStatusEnum.BACK : null;
            case CANCELCOMITOPERATION:
                return from == RptAdjustStatusEnum.COMMIT ? RptAdjustStatusEnum.SAVE : null;
            case CANCELRATIFYOPERATION:
                return from == RptAdjustStatusEnum.RATIFY ? RptAdjustStatusEnum.COMMIT : null;
            default:
                return null;
        }
    }

    @Override
    protected void markOperator(DynamicObject adjust, Long userId, Date now) {
        // Only sending back and cancelling a submit record an operator. Cancelling a ratification
        // changes the status but writes no user or time fields, so the ratifier fields keep their
        // values.
        if (operType == AdjustOperTypeEnum.BACKOPERATION) {
            adjust.set("callbacker", userId);
            adjust.set("callbacktime", now);
        } else if (operType == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
            adjust.set("cancelsubmitter", userId);
            adjust.set("cancelsubmittime", now);
        }
    }
}
