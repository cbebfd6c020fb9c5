// Stand-in for the host platform: 3 values kept together.
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A item1;
    public final B item2;
    public final C item3;

    public ThreeTuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ThreeTuple)) {
            return false;
        }
        ThreeTuple<?, ?, ?> o = (ThreeTuple<?, ?, ?>) other;
        return java.util.Objects.equals(item1, o.item1) && java.util.Objects.equals(item2, o.item2) && java.util.Objects.equals(item3, o.item3);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(item1, item2, item3);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ", " + item3 + ")";
    }
}
