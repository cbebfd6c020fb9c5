package kd.fi.bcm.business.convert.util;

public class ConvertStatusHelper {

    public static void resetConvertStatus(long arg0, long arg1, long arg2, long arg3, long arg4, String arg5) {
        // TODO behaviour
    }
}
