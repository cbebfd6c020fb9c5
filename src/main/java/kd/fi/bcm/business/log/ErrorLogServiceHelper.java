package kd.fi.bcm.business.log;

public class ErrorLogServiceHelper {

    public static void saveErrorLog(Long arg0, String arg1, String arg2) {
        // TODO behaviour
    }
}
