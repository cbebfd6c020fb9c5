package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import java.util.Map;
import kd.bos.entity.operate.result.OperationResult;

public class AdjustCopyOperation {
    private AdjRecordLog adjLog = new AdjRecordLog();
    private OperationResult operationResult;
    private Map<Long,Long> src2tarAdjustIdMap;

    protected AdjustCopyOperation() {
    }

    public AdjustCopyOperation(long arg0, long arg1, long arg2, long arg3, List<Long> arg4, boolean arg5) {
    }

    public void asynexcute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public void excute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public AdjRecordLog getAdjLog() {
        return adjLog;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public Map<Long,Long> getSrc2tarAdjustIdMap() {
        return src2tarAdjustIdMap;
    }
}
