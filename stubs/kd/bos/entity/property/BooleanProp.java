// Stand-in for the host platform: a yes/no field.
package kd.bos.entity.property;


public class BooleanProp extends FieldProp {
    public BooleanProp() {
    }

    /** A check box of that name, false at first. */
    public BooleanProp(String name) {
        super(name, Boolean.class);
        setDefValue(Boolean.FALSE);
    }
}
