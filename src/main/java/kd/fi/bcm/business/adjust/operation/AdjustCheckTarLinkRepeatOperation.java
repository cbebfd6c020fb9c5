package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.bos.entity.operate.result.OperationResult;

public class AdjustCheckTarLinkRepeatOperation {
    private OperationResult operationResult;

    public AdjustCheckTarLinkRepeatOperation(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
    }

    public void asynexcute() {
        // TODO behaviour
    }

    public void excute() {
        // TODO behaviour
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
