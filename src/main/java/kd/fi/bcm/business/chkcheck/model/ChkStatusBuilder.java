package kd.fi.bcm.business.chkcheck.model;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class ChkStatusBuilder {

    public ChkStatusBuilder(CalContext arg0, boolean arg1) {
    }

    public void syncStatus(boolean arg0) {
        // TODO behaviour
    }
}
