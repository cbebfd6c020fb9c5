// Stand-in for the host platform: 2 values kept together.
package kd.bos.dataentity;

import java.io.Serializable;

public class Tuple<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> o = (Tuple<?, ?>) other;
        return java.util.Objects.equals(item1, o.item1) && java.util.Objects.equals(item2, o.item2);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(item1, item2);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ")";
    }
}
