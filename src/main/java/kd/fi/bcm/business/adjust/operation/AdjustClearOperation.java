package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustClearOperation {
    private AdjustOperationContext actx;

    public AdjustClearOperation(long arg0, long arg1, long arg2, long arg3, List<Long> arg4) {
    }

    public void asynexcute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public void excute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }
}
