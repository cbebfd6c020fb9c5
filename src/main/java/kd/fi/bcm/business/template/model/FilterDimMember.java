package kd.fi.bcm.business.template.model;

/**
 * A member of a filter dimension: either a plain member or (custom) a value of a user-defined
 * property, which is then held as membProperty.
 */
public class FilterDimMember extends Member {

    private static final long serialVersionUID = 1L;

    private boolean custom;

    private MembProperty membProperty;

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public MembProperty getMembProperty() {
        return membProperty;
    }

    public void setMembProperty(MembProperty membProperty) {
        this.membProperty = membProperty;
    }
}
