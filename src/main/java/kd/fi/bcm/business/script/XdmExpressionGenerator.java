package kd.fi.bcm.business.script;

/**
 * Writes the expression of an extended-data (XDM) formula into a formula builder, kept under its "stringBuilder"
 * condition: the extended model, then its methods in turn, e.g.
 * XDM('EXT01').getColSum('F1',XDM('EXT01').XDMScope(Scenario['S1'],Year['FY2026'])); a cell's formula holds it
 * as X("expression").
 */
public class XdmExpressionGenerator {

    /** Appends ".method(arguments)" to the builder's expression. */
    public static void appendMethod(CommonFormulaModel scopeBuilder, String methodName, String inScopeCondition) {
        expression(scopeBuilder).append('.').append(methodName).append('(').append(inScopeCondition).append(')');
    }

    /** Starts the builder's expression on the extended model: XDM('model'). */
    public static void appendXdmModel(CommonFormulaModel scopeBuilder, String extModelNum) {
        StringBuilder expression = expression(scopeBuilder);
        expression.setLength(0);
        expression.append("XDM('").append(extModelNum).append("')");
    }

    /** The builder's expression. */
    public static Object generateFormulaExpression(CommonFormulaModel scopeBuilder) {
        return expression(scopeBuilder).toString();
    }

    /** The formula a cell holds: X("expression"). */
    public static String generateFormulaFunction(CommonFormulaModel xdmFormulaBuilder) {
        return "X(\"" + generateFormulaExpression(xdmFormulaBuilder) + "\")";
    }

    private static StringBuilder expression(CommonFormulaModel builder) {
        StringBuilder expression = builder.getCondition("stringBuilder");
        if (expression == null) {
            expression = new StringBuilder();
            builder.addCondition("stringBuilder", expression);
        }
        return expression;
    }
}
