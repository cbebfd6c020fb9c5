package kd.fi.bcm.business.olap.verify;

public class VerifyResult {
    private boolean empty;

    // The messages of the checks that failed; the result is empty while there are none.
    private final java.util.List<String> messages = new java.util.ArrayList<>(4);

    public VerifyResult() {
        this.empty = true;
    }

    public void addVerifyMsg(String message) {
        messages.add(message);
        empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
