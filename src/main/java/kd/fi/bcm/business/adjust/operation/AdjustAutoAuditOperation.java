package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustAutoAuditOperation extends AdjustFlowOperation {

    public AdjustAutoAuditOperation(AdjustOperationContext arg0, List<Long> arg1) {
    }
}
