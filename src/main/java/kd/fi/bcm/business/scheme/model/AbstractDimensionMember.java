package kd.fi.bcm.business.scheme.model;

public abstract class AbstractDimensionMember {
    private long id;
    private Object number;
    private Object scope;
    private String applyType;
    private Object dimension;

    public String getApplyType() {
        return applyType;
    }

    public Object getDimension() {
        return dimension;
    }

    public long getId() {
        return id;
    }

    public Object getNumber() {
        return number;
    }

    public Object getScope() {
        return scope;
    }
}
