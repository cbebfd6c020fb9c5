package kd.fi.bcm.business.dimension.helper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ModelLockHelper {

    public static <T> T executeWithModelLock(Long modelId, String entityName, int waitTime, TimeUnit timeUnit, String message, Supplier<T> action) {
        // Runs the work holding the lock of the model's entity entityName; when another run holds it past the wait, fails with the message.
        try (kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create("bcm/model/" + modelId + "/" + entityName)) {
            if (!lock.tryLock(timeUnit.toMillis(waitTime))) {
                throw new kd.bos.exception.KDBizException(message);
            }
            return action.get();
        }
    }
}
