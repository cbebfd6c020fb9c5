package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.bos.entity.operate.result.OperationResult;

public class AdjustCheckTarLinkRepeatOperation {
    private OperationResult operationResult;

    public AdjustCheckTarLinkRepeatOperation(long modelId, long scenario, long year, long period, List<Long> adjustIds) {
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
