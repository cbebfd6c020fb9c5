package kd.fi.bcm.business.adjust.formula;

import java.util.function.Function;
import kd.fi.bcm.spread.formula.expr.Expression;

public class AdjustFormulaParseHelper {

    public static String handelParam(Object arg0) {
        // TODO behaviour
        return null;
    }

    public static void walkExpress(Expression arg0, Function<Object,Object> arg1) {
        // TODO behaviour
    }
}
