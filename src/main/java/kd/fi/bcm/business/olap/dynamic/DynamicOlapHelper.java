package kd.fi.bcm.business.olap.dynamic;

public class DynamicOlapHelper {

    public static boolean ifCanbeDynamicChild(String arg0) {
        // TODO behaviour
        return false;
    }

    public static void setDynamicModel(long arg0, Object arg1, boolean arg2) {
        // TODO behaviour
    }
}
