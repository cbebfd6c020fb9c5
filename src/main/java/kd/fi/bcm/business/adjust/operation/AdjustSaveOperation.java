package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Set;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;

public class AdjustSaveOperation {
    public static final Set<Integer> NOCHANGESOURCETYPESET = java.util.Collections.emptySet();
    private OperationResult operationResult;

    public AdjustSaveOperation(AdjustOperationContext arg0, List<Long> arg1, AdjustDataSaveParam arg2) {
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
