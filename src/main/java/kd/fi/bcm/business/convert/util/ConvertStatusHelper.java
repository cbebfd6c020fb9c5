package kd.fi.bcm.business.convert.util;

public class ConvertStatusHelper {

    public static void resetConvertStatus(long arg0, long arg1, long arg2, long arg3, long arg4, String arg5) {
        // Not done: the fields of bcm_convertstatus are named nowhere in the first commit.
    }
}
