package kd.fi.bcm.spread.formula.expr;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A node of a parsed spreadsheet formula. Its text ({@link #toString()}) is the formula it was read from.
 */
public abstract class Expression implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Writes the formula text of this node; the context is not used by the plain nodes. */
    public abstract void output(StringBuffer sb, Object context);

    /** The nodes directly below this one. */
    public List<Expression> children() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        output(sb, null);
        return sb.toString();
    }
}
