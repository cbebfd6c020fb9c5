package kd.fi.bcm.business.convert.util;

public class ConvertStatusHelper {

    public static void resetConvertStatus(long arg0, long arg1, Object arg2, Object arg3, Object arg4, String arg5) {
        // TODO behaviour
    }
}
