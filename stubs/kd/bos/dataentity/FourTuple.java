// Stand-in for the host platform: 4 values kept together.
package kd.bos.dataentity;

import java.io.Serializable;

public class FourTuple<A, B, C, D> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A item1;
    public final B item2;
    public final C item3;
    public final D item4;

    public FourTuple(A item1, B item2, C item3, D item4) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
        this.item4 = item4;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FourTuple)) {
            return false;
        }
        FourTuple<?, ?, ?, ?> o = (FourTuple<?, ?, ?, ?>) other;
        return java.util.Objects.equals(item1, o.item1) && java.util.Objects.equals(item2, o.item2) && java.util.Objects.equals(item3, o.item3) && java.util.Objects.equals(item4, o.item4);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(item1, item2, item3, item4);
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ", " + item3 + ", " + item4 + ")";
    }
}
