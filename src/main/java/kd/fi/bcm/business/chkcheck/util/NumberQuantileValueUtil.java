package kd.fi.bcm.business.chkcheck.util;

public class NumberQuantileValueUtil {

    public static boolean change2QuantileValue(String arg0) {
        // TODO behaviour
        return false;
    }

    public static Object change2QuantileValueNoEndZero(String arg0) {
        // TODO behaviour
        return null;
    }
}
