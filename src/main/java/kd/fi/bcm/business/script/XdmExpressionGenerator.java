package kd.fi.bcm.business.script;

public class XdmExpressionGenerator {

    public static void appendMethod(CommonFormulaModel arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public static void appendXdmModel(CommonFormulaModel arg0, String arg1) {
        // TODO behaviour
    }

    public static Object generateFormulaExpression(CommonFormulaModel arg0) {
        // TODO behaviour
        return null;
    }

    public static String generateFormulaFunction(CommonFormulaModel arg0) {
        // TODO behaviour
        return null;
    }
}
