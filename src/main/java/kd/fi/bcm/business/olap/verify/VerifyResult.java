package kd.fi.bcm.business.olap.verify;

public class VerifyResult {
    private boolean empty;

    public VerifyResult() {
    }

    public void addVerifyMsg(String arg0) {
        // TODO behaviour
    }

    public boolean isEmpty() {
        return empty;
    }
}
