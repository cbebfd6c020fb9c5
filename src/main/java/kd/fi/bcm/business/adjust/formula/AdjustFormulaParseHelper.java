package kd.fi.bcm.business.adjust.formula;

import java.util.function.Function;
import kd.fi.bcm.spread.formula.expr.Expression;

public class AdjustFormulaParseHelper {

    public static String handelParam(Object parameter) {
        // The text of a function parameter without its quotes and surrounding blanks.
        return parameter == null ? null : parameter.toString().replaceAll("\"", "").trim();
    }

    public static void walkExpress(Expression expression, Function<Object,Object> visitor) {
        // Hands every node of the expression tree to the visitor (its result is not used).
        if (expression != null) {
            kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.walk(expression, visitor::apply);
        }
    }
}
