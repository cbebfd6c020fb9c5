package kd.fi.bcm.spread.model;

/**
 * A member together with a range (scope) of members around it and the custom property it stands for.
 */
public class ScopeMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private int scope;
    private long propId;

    public ScopeMember() {
    }

    public ScopeMember(String name, String number, String simpleName, IDimension dimension) {
        super(name, number, simpleName, dimension);
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public long getPropId() {
        return propId;
    }

    public void setPropId(long propId) {
        this.propId = propId;
    }
}
