package kd.fi.bcm.business.adjust.formula;

public class AdjustFormulaParseHelper {

    public static String handelParam(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void walkExpress(Object arg0, Object arg1) {
        // TODO behaviour
    }
}
