package kd.fi.bcm.business.dimension.helper;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.exception.KDBizException;

public class DimensionLockHelper {

    public static <T> T executeWithDimensionLock(long arg0, int arg1, TimeUnit arg2, String arg3, Supplier<T> arg4) {
        // Runs the work holding the dimension's lock; when another run holds it past the wait, fails with the message.
        try (DLock lock = DLock.create(lockName(arg0))) {
            if (!lock.tryLock(arg2.toMillis(arg1))) {
                throw new KDBizException(arg3);
            }
            return arg4.get();
        }
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long arg0) {
        return DLock.getLockInfo(lockName(arg0));
    }

    private static String lockName(long dimensionId) {
        return "bcm/dimension/" + dimensionId;
    }
}
