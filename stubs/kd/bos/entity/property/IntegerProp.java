// Stand-in for the host platform: an integer field.
package kd.bos.entity.property;


public class IntegerProp extends FieldProp {
    public IntegerProp() {
    }

    /** An integer field of that name, 0 at first. */
    public IntegerProp(String name) {
        super(name, Integer.class);
        setDefValue(0);
    }
}
