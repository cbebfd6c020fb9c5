package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

public class LossOrCashFlowYDTGenCurrPeriod {

    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int direction) {
    }

    public boolean generate() {
        // Not done: generating current-period from year-to-date data needs the currency-conversion engine, not in this repo.
        return false;
    }
}
