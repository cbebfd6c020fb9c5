/*
 * Holds a formula's text literal and writes it back as formula text, wrapped in double quotes.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * A text literal; written in double quotes.
 */
public class StringExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        // A null value is written as the empty literal "", and each double quote inside is
        // doubled, so the text a"b is written as "a""b".
        sb.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }
}
