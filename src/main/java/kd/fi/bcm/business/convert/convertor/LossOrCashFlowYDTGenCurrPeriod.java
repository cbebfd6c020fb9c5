package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

public class LossOrCashFlowYDTGenCurrPeriod {

    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext arg0, int arg1) {
    }

    public boolean generate() {
        // TODO behaviour
        return false;
    }
}
