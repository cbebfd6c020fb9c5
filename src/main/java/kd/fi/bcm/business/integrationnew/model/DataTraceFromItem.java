package kd.fi.bcm.business.integrationnew.model;


public class DataTraceFromItem {
    private Object d;
    private Object v;
    private Object oprt;

    public Object getD() {
        return d;
    }

    public Object getV() {
        return v;
    }

    public Object getOprt() {
        return oprt;
    }

}
