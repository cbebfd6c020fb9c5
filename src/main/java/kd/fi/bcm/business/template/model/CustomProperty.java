package kd.fi.bcm.business.template.model;

/** A user-defined member property of a dimension (the property itself, not one of its values). */
public class CustomProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty() {
    }

    public CustomProperty(long id) {
        setId(id);
    }
}
