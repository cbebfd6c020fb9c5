package kd.fi.bcm.business.adjust.formula;

import java.util.function.Function;
import kd.fi.bcm.spread.formula.expr.Expression;

public class AdjustFormulaParseHelper {

    public static String handelParam(Object arg0) {
        // The text of a function parameter without its quotes and surrounding blanks.
        return arg0 == null ? null : arg0.toString().replaceAll("\"", "").trim();
    }

    public static void walkExpress(Expression arg0, Function<Object,Object> arg1) {
        // Hands every node of the expression tree to the visitor (its result is not used).
        if (arg0 != null) {
            kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.walk(arg0, arg1::apply);
        }
    }
}
