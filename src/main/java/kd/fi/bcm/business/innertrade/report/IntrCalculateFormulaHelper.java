package kd.fi.bcm.business.innertrade.report;

import java.util.function.Consumer;

import kd.fi.bcm.spread.formula.expr.Expression;

public class IntrCalculateFormulaHelper {
    /** Hands the expression to the visitor (the visitor decides what to do with function expressions). */
    public static void walkExpress(Expression expression, Consumer<Object> visitor) {
        if (expression != null) {
            visitor.accept(expression);
        }
    }

}
