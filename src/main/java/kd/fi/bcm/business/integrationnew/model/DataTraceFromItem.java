package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/** One source item of a traced value: the formula it came from (d), its value (v) and how it adds in (oprt, e.g. "+"). */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String d;
    private String v;
    private String oprt;

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }

    public String getOprt() {
        return oprt;
    }

    public void setOprt(String oprt) {
        this.oprt = oprt;
    }
}
