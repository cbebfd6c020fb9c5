package kd.fi.bcm.common;

import java.io.Serializable;

/**
 * A value that code inside a lambda can change and the code around it reads afterwards.
 */
public class Recorder<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T record;

    public Recorder() {
    }

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
