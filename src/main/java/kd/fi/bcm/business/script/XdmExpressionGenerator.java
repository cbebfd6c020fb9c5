package kd.fi.bcm.business.script;

public class XdmExpressionGenerator {

    public static void appendMethod(CommonFormulaModel scopeBuilder, String methodName, String inScopeCondition) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
    }

    public static void appendXdmModel(CommonFormulaModel scopeBuilder, String extModelNum) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
    }

    public static Object generateFormulaExpression(CommonFormulaModel scopeBuilder) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
        return null;
    }

    public static String generateFormulaFunction(CommonFormulaModel xdmFormulaBuilder) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
        return null;
    }
}
