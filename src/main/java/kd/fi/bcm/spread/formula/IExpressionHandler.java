package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * Visits each node of a parsed formula.
 */
@FunctionalInterface
public interface IExpressionHandler {

    void handle(Expression expression);
}
