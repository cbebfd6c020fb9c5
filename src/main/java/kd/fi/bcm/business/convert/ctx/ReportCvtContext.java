package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportCvtContext {
    public Object cell;
    public boolean hasCross;
    public Object member;
    public SpreadManager report;
    public Object sheet;

    protected ReportCvtContext() {
    }

    public ReportCvtContext(SimpleVo arg0, SimpleVo arg1, FixScopeParameter arg2) {
    }

    public boolean containsScope(Object arg0) {
        // TODO behaviour
        return false;
    }

    public boolean isIncludeDim(Object arg0) {
        // TODO behaviour
        return false;
    }

    public void setWillBeNotConvert() {
        // TODO behaviour
    }
}
