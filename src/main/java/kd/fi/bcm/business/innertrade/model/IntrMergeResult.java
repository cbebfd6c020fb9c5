package kd.fi.bcm.business.innertrade.model;


public class IntrMergeResult {
    private boolean success;
    private Object table;
    private Object message;

    public boolean isSuccess() {
        return success;
    }

    public Object getTable() {
        return table;
    }

    public Object getMessage() {
        return message;
    }

}
