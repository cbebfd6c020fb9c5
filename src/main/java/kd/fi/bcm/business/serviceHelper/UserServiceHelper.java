package kd.fi.bcm.business.serviceHelper;

public class UserServiceHelper {

    public static String getUsernameByUserid(String arg0) {
        // TODO behaviour
        return null;
    }

    public static String getUsernameByUserid(long arg0) {
        // TODO behaviour
        return null;
    }
}
