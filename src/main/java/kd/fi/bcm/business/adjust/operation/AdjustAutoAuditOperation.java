package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustAutoAuditOperation {

    public AdjustAutoAuditOperation(AdjustOperationContext arg0, List<Long> arg1) {
    }
}
