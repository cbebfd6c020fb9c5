package kd.fi.bcm.business.innertrade.report;

import java.util.function.Consumer;

import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/** Walks inner-trade formula expressions. */
public class IntrCalculateFormulaHelper {

    /** Hands every node of the expression to the visitor, each node before the nodes inside it. */
    public static void walkExpress(Expression expression, Consumer<Object> visitor) {
        if (expression != null) {
            ExcelFormulaPaserHelper.walk(expression, visitor::accept);
        }
    }
}
