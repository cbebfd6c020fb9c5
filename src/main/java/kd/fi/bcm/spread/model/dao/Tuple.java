/*
 * Holds two public, mutable values, k and v, as one object; two tuples are equal and hash alike
 * when both values match by equals, nulls included.
 */
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together (k and v).
 */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public K k;
    public V v;

    public Tuple() {
    }

    public Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test accepts subclasses too, and any generic types, so only the held
        // values decide equality.
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        return Objects.equals(k, t.k) && Objects.equals(v, t.v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(k, v);
    }

    @Override
    public String toString() {
        return "(" + k + "," + v + ")";
    }
}
