package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;
import java.util.StringJoiner;

/** The parameters of a formula function, in order. */
public class ParamList extends ArrayList<ParamItem> {

    private static final long serialVersionUID = 1L;

    /** The parameters joined by commas, as written between the function's brackets. */
    @Override
    public String toString() {
        StringJoiner sj = new StringJoiner(",");
        for (ParamItem item : this) {
            sj.add(item == null ? "" : item.toWritten());
        }
        return sj.toString();
    }
}
