package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;

/**
 * A scenario whose data is put in by current period: the profit-and-loss and cash-flow cells of the context's
 * organisation, year, period, scenario and currency get their year-to-date value (ChangeType YTD), the current-period
 * value plus the year-to-date value of the period before in the same year.
 */
public class LossOrCashFlowCurrPeriodGenYDT {

    private final ICvtContext ctx;
    /** The caller's direction (1: the data of a report). */
    private final int direction;

    public LossOrCashFlowCurrPeriodGenYDT(ICvtContext ctx, int direction) {
        this.ctx = ctx;
        this.direction = direction;
    }

    /** Whether cells were generated. */
    public boolean generate() {
        return direction != 0 && LossOrCashFlowYDTGenCurrPeriod.generate((ReportCvtContext) ctx, LossOrCashFlowYDTGenCurrPeriod.CURRENT_PERIOD,
                LossOrCashFlowYDTGenCurrPeriod.YTD, BigDecimal.ONE, true);
    }
}
