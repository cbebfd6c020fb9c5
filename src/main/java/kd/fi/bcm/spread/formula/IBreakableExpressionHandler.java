package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Visits the nodes of a parsed formula; returning false stops the walk.
 */
@FunctionalInterface
public interface IBreakableExpressionHandler {

    boolean handle(Expression expression);
}
