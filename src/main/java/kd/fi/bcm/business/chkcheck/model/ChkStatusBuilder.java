package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class ChkStatusBuilder {

    public ChkStatusBuilder(CalContext ctx, boolean fromReport) {
    }

    public void syncStatus(boolean saveStatus) {
        // Missing here: syncing check statuses needs the check run results of the cube data engine, not in this repo.
    }
}
