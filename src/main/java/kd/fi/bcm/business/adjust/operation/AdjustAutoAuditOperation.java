/*
 * Takes an adjustment that is saved, returned, commit-cancelled or submitted straight to audited,
 * stamping the current user as reviewer and as submitter too when none is recorded yet.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** The automatic audit (model parameter CM046): a saved or submitted adjustment is submitted and audited in one step. */
public class AdjustAutoAuditOperation extends AdjustFlowOperation {

    public AdjustAutoAuditOperation(AdjustOperationContext ctx, List<Long> adjustIds) {
        super(ctx, adjustIds, AdjustOperTypeEnum.AUTOAUDITOPERATION);
    }

    @Override
    protected RptAdjustStatusEnum targetStatus(RptAdjustStatusEnum from) {
        // Any other start status gives null, so an adjustment that is already audited, for
        // example, is given no target status here.
        return in(from, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.CANCEL_COMMIT, RptAdjustStatusEnum.COMMIT)
                ? RptAdjustStatusEnum.AUDIT : null;
    }

    @Override
    protected void markOperator(DynamicObject adjust, Long userId, Date now) {
        // A submitter id of 0 counts as unset, so an adjustment that someone already submitted
        // keeps its submitter and submit time.
        if (adjust.get("submitter") == null || adjust.getLong("submitter") == 0L) {
            adjust.set("submitter", userId);
            adjust.set("submittime", now);
        }
        adjust.set("reviewer", userId);
        adjust.set("reviewtime", now);
    }
}
