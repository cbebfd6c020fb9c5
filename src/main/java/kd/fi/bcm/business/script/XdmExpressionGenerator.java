package kd.fi.bcm.business.script;

public class XdmExpressionGenerator {

    public static void appendMethod(CommonFormulaModel arg0, String arg1, String arg2) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
    }

    public static void appendXdmModel(CommonFormulaModel arg0, String arg1) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
    }

    public static Object generateFormulaExpression(CommonFormulaModel arg0) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
        return null;
    }

    public static String generateFormulaFunction(CommonFormulaModel arg0) {
        // Not done: the formula expression syntax belongs to the cube script engine, which is not in this repo.
        return null;
    }
}
