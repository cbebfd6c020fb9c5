package kd.fi.bcm.formplugin.olap;

import java.io.Serializable;

/**
 * One row of a cell's history in the cube, as the "queryTransactionTraceInfo" function returns it
 * ({transactionId, traceId, time, value}); the username is filled in afterwards from the trace log.
 */
public class TransactionTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String username;
    private Long traceId;
    private String time;
    private Object value;
    private String transactionId;

    public Long getTraceId() {
        return traceId;
    }

    public void setTraceId(Long traceId) {
        this.traceId = traceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
