package kd.fi.bcm.business.integrationnew.model;

import java.util.List;

public class DataTraceFrom {
    private String m;
    private String d;
    private List<DataTraceFromItem> df;
    private Object f;

    public String getM() {
        return m;
    }

    public String getD() {
        return d;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public Object getF() {
        return f;
    }

}
