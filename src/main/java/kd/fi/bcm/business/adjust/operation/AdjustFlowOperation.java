package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustFlowOperation {
    private OperationResult operationResult;
    private boolean openMutex;

    protected AdjustFlowOperation() {
    }

    public AdjustFlowOperation(AdjustOperationContext arg0, List<Long> arg1, AdjustOperTypeEnum arg2) {
    }

    public void asynexcute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public void excute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOpenMutex(boolean openMutex) {
        this.openMutex = openMutex;
    }
}
