/*
 * Holds a fixed pair of values compared by content. Equal pairs can serve as map keys or set
 * members, and they print as "(f, b)".
 */
package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.Objects;

/** Two values of a mapping: the front (source side) one and the back (target side) one. */
public class Tuple<F, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final F f;
    private final B b;

    public Tuple(F f, B b) {
        this.f = f;
        this.b = b;
    }

    public F getF() {
        return f;
    }

    public B getB() {
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof ignores type arguments, so pairs with equal values but different declared
        // types still count as equal. A null argument gives false.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        return Objects.equals(f, t.f) && Objects.equals(b, t.b);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null parts, so hashCode stays consistent with equals when either
        // value is null.
        return Objects.hash(f, b);
    }

    @Override
    public String toString() {
        return "(" + f + ", " + b + ")";
    }
}
