package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.bos.entity.operate.result.OperationResult;

public class AdjustCheckTarLinkRepeatOperation {
    private OperationResult operationResult;

    public AdjustCheckTarLinkRepeatOperation(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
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
}
