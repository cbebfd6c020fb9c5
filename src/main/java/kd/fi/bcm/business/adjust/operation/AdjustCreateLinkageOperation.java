package kd.fi.bcm.business.adjust.operation;

import java.util.List;

public class AdjustCreateLinkageOperation {
    private AdjustOperationContext actx;

    public AdjustCreateLinkageOperation(long modelId, Long scenarioId, Long yearId, Long periodId, List<Long> pks, boolean isKeepModified) {
    }

    public void asynexcute() {
        // Not done: the operation engine (its context and data are kept nowhere in this class) is not in this repo.
    }

    public void setActx(AdjustOperationContext actx) {
        this.actx = actx;
    }
}
