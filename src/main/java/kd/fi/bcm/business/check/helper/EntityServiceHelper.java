package kd.fi.bcm.business.check.helper;

public class EntityServiceHelper {

    public static String getMergeDirectLongNumber(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public static Object getParentLongNumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public static Object getSecondLongNumber(String arg0) {
        // TODO behaviour
        return null;
    }
}
