package kd.fi.bcm.business.invest.sheet.formula;


public class InvestFormulaParseHelper {

    /** The function call expression name(arg1, arg2, ...); toString gives its formula text. */
    public static kd.fi.bcm.spread.formula.expr.FunctionExpr createFunctionExpr(String name, Object[] args) {
        return new kd.fi.bcm.spread.formula.expr.FunctionExpr(name,
                new java.util.ArrayList<>(args == null ? java.util.Collections.emptyList() : java.util.Arrays.asList(args)));
    }

}
