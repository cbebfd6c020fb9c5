package kd.fi.bcm.spread.util;

import java.io.Serializable;

public class AnalysisFormulaUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static com.google.common.collect.Table getParam2BcmDim(long p0) {
        return null;
    }

    public static void generateFloatAcctDy(String p0, kd.fi.bcm.common.Pair<java.util.List<String>,java.util.List<String>> p1) {
        
    }

    public static com.google.common.collect.HashMultimap getAssgrpMapValue(java.util.Map<String,java.util.Set<String>> p0, Object p1) {
        return null;
    }

    public static kd.fi.bcm.common.Pair<java.util.Map<String, java.util.List<String>>, java.util.List<String>> getFormulaDimPairByCache(String p0) {
        return null;
    }

    /** The parsed formula. */
    public static kd.fi.bcm.spread.formula.expr.Expression parseExpression(String formula) {
        return kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.parse(formula);
    }

    /** Hands each function call of the formula to the handler. */
    public static void handleExpression(kd.fi.bcm.spread.formula.expr.Expression expression,
            java.util.function.Consumer<kd.fi.bcm.spread.formula.expr.Expression> handler) {
        kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper.walk(expression, (kd.fi.bcm.spread.formula.IExpressionHandler) e -> {
            if (e instanceof kd.fi.bcm.spread.formula.expr.FunctionExpr) {
                handler.accept(e);
            }
        });
    }

    public static kd.bos.dataentity.entity.DynamicObject getCellFormulaDyo(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, long p2, String p3, boolean p4) {
        return null;
    }

    public static java.util.List<kd.bos.dataentity.entity.DynamicObject> getFormulaDyo(kd.fi.bcm.spread.domain.view.SpreadManager p0, long p1, String p2, boolean p3) {
        return null;
    }
}
