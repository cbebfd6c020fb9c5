package kd.fi.bcm.business.olap.verify;

public class OlapDataVerifyServiceHelper {

    public static boolean checkPeriodOpenStatus(Long arg0, String arg1, String arg2, long arg3, long arg4, long arg5) {
        // TODO behaviour
        return false;
    }
}
