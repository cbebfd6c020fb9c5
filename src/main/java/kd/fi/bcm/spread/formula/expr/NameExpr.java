package kd.fi.bcm.spread.formula.expr;

/**
 * A bare token of a formula: a name, a number or a logical value.
 */
public class NameExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        sb.append(name);
    }
}
