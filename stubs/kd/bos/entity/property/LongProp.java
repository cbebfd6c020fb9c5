// Stand-in for the host platform: a long integer field.
package kd.bos.entity.property;


public class LongProp extends FieldProp {
    public LongProp() {
    }

    /** A long integer field of that name, 0 at first. */
    public LongProp(String name) {
        super(name, Long.class);
        setDefValue(0L);
    }
}
