package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Visits the nodes of a parsed formula; returning false stops the walk.
 */
@FunctionalInterface
public interface IBreakableExpressionHandler extends IExpressionHandler {

    /** Visits the node; false stops the walk. */
    boolean visit(Expression expression);

    @Override
    default void handle(Expression expression) {
        visit(expression);
    }
}
