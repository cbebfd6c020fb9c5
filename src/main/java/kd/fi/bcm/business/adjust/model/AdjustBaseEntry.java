package kd.fi.bcm.business.adjust.model;

public class AdjustBaseEntry {
    private Object dimension;
    private String number;

    public Object getDimension() {
        return dimension;
    }

    public String getNumber() {
        return number;
    }
}
