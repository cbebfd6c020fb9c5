package kd.fi.bcm.business.dimension.helper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ModelLockHelper {

    public static <T> T executeWithModelLock(Long arg0, String arg1, int arg2, TimeUnit arg3, String arg4, Supplier<T> arg5) {
        // TODO behaviour
        return null;
    }
}
