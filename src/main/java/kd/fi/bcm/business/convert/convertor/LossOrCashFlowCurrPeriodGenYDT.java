package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

public class LossOrCashFlowCurrPeriodGenYDT {

    public LossOrCashFlowCurrPeriodGenYDT(ICvtContext ctx, int direction) {
    }

    public boolean generate() {
        // Not done: generating year-to-date from current-period data needs the currency-conversion engine, not in this repo.
        return false;
    }
}
