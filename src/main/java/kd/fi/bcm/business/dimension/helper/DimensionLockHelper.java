package kd.fi.bcm.business.dimension.helper;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;

public class DimensionLockHelper {

    public static <T> T executeWithDimensionLock(long dimensionId, int waitSeconds, TimeUnit timeUnit, String message, Supplier<T> action) {
        // Runs the work holding the dimension's lock; when another run holds it past the wait, fails with the message.
        try (DLock lock = DLock.create(lockName(dimensionId))) {
            if (!lock.tryLock(timeUnit.toMillis(waitSeconds))) {
                throw new KDBizException(message);
            }
            return action.get();
        }
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long dimensionId) {
        return DLock.getLockInfo(lockName(dimensionId));
    }

    private static String lockName(long dimensionId) {
        return "bcm/dimension/" + dimensionId;
    }
}
