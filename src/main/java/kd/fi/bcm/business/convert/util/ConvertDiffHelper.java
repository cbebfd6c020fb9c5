package kd.fi.bcm.business.convert.util;

public class ConvertDiffHelper {

    public static String replaceAT(long arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static String replaceLeftformulaAT2C(long arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
