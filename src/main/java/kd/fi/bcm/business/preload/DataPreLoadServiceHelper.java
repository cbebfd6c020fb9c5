package kd.fi.bcm.business.preload;

public class DataPreLoadServiceHelper {

    public static void preLoadMembersByConfig() {
        // TODO behaviour
    }
}
