package kd.fi.bcm.business.permission.power;

public class PowerUserServiceHelper {

    public static boolean isPowerUserThreadCache(long arg0) {
        // TODO behaviour
        return false;
    }
}
