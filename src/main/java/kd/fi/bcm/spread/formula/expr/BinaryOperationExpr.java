/*
 * Joins two operands with an operator and cannot be changed after construction; withParentheses
 * returns a marked copy instead of changing this node.
 */
package kd.fi.bcm.spread.formula.expr;

import java.util.Arrays;
import java.util.List;

/**
 * Two operands joined by an operator (+ - * / ^ & = <> < > <= >=). A unary minus is an operation with
 * no left operand.
 */
public class BinaryOperationExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String operator;
    private final Expression left;
    private final Expression right;
    /**
     * Set for a parenthesized group, or for the division built from a percent sign; output then
     * wraps the operation in parentheses.
     */
    private final boolean parenthesized;

    public BinaryOperationExpr(String operator, Expression left, Expression right, boolean parenthesized) {
        this.operator = operator;
        this.left = left;
        this.right = right;
        this.parenthesized = parenthesized;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    public BinaryOperationExpr withParentheses() {
        return new BinaryOperationExpr(operator, left, right, true);
    }

    @Override
    public List<Expression> children() {
        // A unary minus lists only its right operand as a child, so walks never meet the null left
        // side.
        return left == null ? Arrays.asList(right) : Arrays.asList(left, right);
    }

    @Override
    public void output(StringBuffer sb, Object context) {
        // Written without spaces: parsing "(1 + 2)*3" and printing it gives "(1+2)*3".
        if (parenthesized) {
            sb.append('(');
        }
        if (left != null) {
            left.output(sb, context);
        }
        sb.append(operator);
        right.output(sb, context);
        if (parenthesized) {
            sb.append(')');
        }
    }
}
