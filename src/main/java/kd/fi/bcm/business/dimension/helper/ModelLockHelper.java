package kd.fi.bcm.business.dimension.helper;

import java.util.concurrent.TimeUnit;

public class ModelLockHelper {

    public static void executeWithModelLock(Long arg0, String arg1, int arg2, TimeUnit arg3, String arg4, Object arg5) {
        // TODO behaviour
    }
}
