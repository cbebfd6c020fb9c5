package kd.fi.bcm.formplugin.olap;

// AUTO-SKELETON
import java.io.Serializable;

public class TransactionTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username;

    public Object getTraceId() {
        return null;
    }

    public String getUsername() {
        return username;
    }

    public Object getTime() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getTransactionId() {
        return null;
    }

    public void setUsername(String p0) {
        this.username = p0;
    }
}
