package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustBalanceCheckReportOperation {

    public AdjustBalanceCheckReportOperation(long arg0, Long arg1, Long arg2, Long arg3, List<Long> arg4) {
    }

    public void asynexcute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }
}
