package kd.fi.bcm.business.dimension.helper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ModelLockHelper {

    public static <T> T executeWithModelLock(Long arg0, String arg1, int arg2, TimeUnit arg3, String arg4, Supplier<T> arg5) {
        // Runs the work holding the lock of the model's entity arg1; when another run holds it past the wait, fails with the message.
        try (kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create("bcm/model/" + arg0 + "/" + arg1)) {
            if (!lock.tryLock(arg3.toMillis(arg2))) {
                throw new kd.bos.exception.KDBizException(arg4);
            }
            return arg5.get();
        }
    }
}
