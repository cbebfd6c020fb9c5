package kd.fi.bcm.business.adjust.model;

import kd.bos.form.IFormView;

public class AdjustErrorCatcher {
    private boolean success;

    public AdjustErrorCatcher(IFormView arg0) {
    }

    public void collectErrorMsg(int arg0, String arg1) {
        // TODO behaviour
    }

    public void collectMsg(int arg0, Object arg1) {
        // TODO behaviour
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean needThrow() {
        // TODO behaviour
        return false;
    }

    public void pull() {
        // TODO behaviour
    }

    public void throwError() {
        // TODO behaviour
    }
}
