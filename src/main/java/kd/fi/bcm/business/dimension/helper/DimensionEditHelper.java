package kd.fi.bcm.business.dimension.helper;

public class DimensionEditHelper {

    public static void updateDimensionName(String arg0, long arg1, String arg2, Object arg3, Object arg4) {
        // TODO behaviour
    }

    public static void updateICParent(long arg0, long arg1, Object arg2, boolean arg3) {
        // TODO behaviour
    }
}
