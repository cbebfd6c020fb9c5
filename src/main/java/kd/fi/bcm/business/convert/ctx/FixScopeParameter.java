package kd.fi.bcm.business.convert.ctx;

public class FixScopeParameter {

    public FixScopeParameter() {
    }

    public void addFixScope(Object arg0, SimpleVo arg1) {
        // TODO behaviour
    }
}
