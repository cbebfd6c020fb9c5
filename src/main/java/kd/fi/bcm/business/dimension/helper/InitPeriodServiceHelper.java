package kd.fi.bcm.business.dimension.helper;

public class InitPeriodServiceHelper {

    public static boolean isInitPeriod(Long arg0, Long arg1, Long arg2, String arg3, Long arg4) {
        // TODO behaviour
        return false;
    }
}
