package kd.fi.bcm.business.template.model;

/** A value of a user-defined member property chosen in a template, with its scope. */
public class MembProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    private CustomProperty customProperty;

    public int getScope() {
        return getInt(Member.SCOPE);
    }

    public void setScope(int scope) {
        put(Member.SCOPE, scope);
    }

    public CustomProperty getCustomProperty() {
        return customProperty;
    }

    public void setCustomProperty(CustomProperty customProperty) {
        this.customProperty = customProperty;
    }
}
