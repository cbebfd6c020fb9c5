package kd.fi.bcm.business.innertrade.report;

import java.util.function.Function;

import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/** Walks inner-trade formula expressions. */
public class IntrCalculateFormulaHelper {

    /**
     * Hands every node of the expression to the visitor, each node before the nodes inside it
     * (what the visitor returns is not used).
     */
    public static void walkExpress(Expression expression, Function<Object, Object> visitor) {
        if (expression != null) {
            ExcelFormulaPaserHelper.walk(expression, visitor::apply);
        }
    }
}
