package kd.fi.bcm.business.permission.cache;

public class BcmPermSingleModel {

    public static kd.fi.bcm.business.permission.cache.BcmPermSingleModel getInstance() {
        // TODO behaviour
        return null;
    }
}
