package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    public AdjustFlowCancelOperation(AdjustOperationContext arg0, List<Long> arg1, AdjustOperTypeEnum arg2) {
    }
}
