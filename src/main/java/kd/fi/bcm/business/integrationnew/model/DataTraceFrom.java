package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a traced cell value came from: the model (m), the traced data description (d), the source
 * items (df) and the cell's formula (f).
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m;
    private String d;
    private List<DataTraceFromItem> df = new ArrayList<>();
    private Object f;

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df == null ? new ArrayList<>() : df;
    }

    public Object getF() {
        return f;
    }

    public void setF(Object f) {
        this.f = f;
    }
}
