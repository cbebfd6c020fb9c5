/*
 * Holds two values compared by value: equals and hashCode both use p1 and p2 through Objects, so
 * null matches null.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; used as a small result holder and as a map/set key.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fields are public and mutable; they must not change while the pair is a key in a hash map or
     * set.
     */
    public A p1;
    public B p2;

    public Pair() {
    }

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    /**
     * onePair and of build the same pair.
     */
    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    public static <A, B> Pair<A, B> of(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any Pair matches whatever its type arguments, so equal values give equal pairs.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + "," + p2 + ")";
    }
}
