package kd.fi.bcm.business.serviceHelper;

import java.util.Map;

public class MutexServiceHelper {

    public static void forceRelease(String arg0, String arg1, Object arg2) {
        // TODO behaviour
    }

    public static Map<String,String> getLockInfo(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean release(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return false;
    }

    public static boolean request(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return false;
    }
}
