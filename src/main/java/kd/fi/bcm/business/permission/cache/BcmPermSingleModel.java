package kd.fi.bcm.business.permission.cache;

public class BcmPermSingleModel {

    public static Object getInstance() {
        // TODO behaviour
        return null;
    }
}
