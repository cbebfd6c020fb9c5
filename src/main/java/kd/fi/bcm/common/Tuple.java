/*
 * Groups three values of any types into one object with public, mutable fields, value-based
 * equality and hashing, and a text form. It can be serialized only when all three values can.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values held together.
 */
public class Tuple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A p1;
    public B p2;
    public C p3;

    public Tuple() {
    }

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> other = (Tuple<?, ?, ?>) o;
        // Compares the fields pairwise, with two nulls counting as equal. Generic types are
        // erased, so tuples with the same values are equal whatever their declared types.
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2) && Objects.equals(p3, other.p3);
    }

    @Override
    public int hashCode() {
        // The fields are public, so changing one after the tuple is used as a hash key changes
        // this hash and leaves the entry unreachable.
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        return "(" + p1 + "," + p2 + "," + p3 + ")";
    }
}
