/*
 * Holds a function name and a changeable parameter list that mixes parsed Expressions with plain
 * values. Only the Expression parameters are returned as children, so walks skip plain values,
 * while output writes every parameter.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call: its name and its parameters (parsed expressions, or plain values put in by code,
 * which are written as they are).
 */
public class FunctionExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String funcionName;
    private List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        // A null list becomes an empty one, so children and output work on a call built without
        // parameters.
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        this.parameters = parameters;
    }

    @Override
    public List<Expression> children() {
        List<Expression> result = new ArrayList<>();
        for (Object p : parameters) {
            if (p instanceof Expression) {
                result.add((Expression) p);
            }
        }
        return result;
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            // Parameters are separated by commas without spaces. A null parameter writes nothing
            // between its commas, so F with [A1, null, 3] prints "F(A1,,3)".
            if (i > 0) {
                sb.append(',');
            }
            Object p = parameters.get(i);
            if (p instanceof Expression) {
                ((Expression) p).output(sb, context);
            } else if (p != null) {
                sb.append(p);
            }
        }
        sb.append(')');
    }
}
