package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustCreateLinkageOperation {
    private AdjustOperationContext actx;

    public AdjustCreateLinkageOperation(long arg0, Long arg1, Long arg2, Long arg3, List<Long> arg4, boolean arg5) {
    }

    public void asynexcute() {
        // TODO behaviour
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }
}
