package kd.fi.bcm.business.dimension.helper;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import kd.bos.dlock.DLockInfo;

public class DimensionLockHelper {

    public static <T> T executeWithDimensionLock(long arg0, int arg1, TimeUnit arg2, String arg3, Supplier<T> arg4) {
        // TODO behaviour
        return null;
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long arg0) {
        // TODO behaviour
        return null;
    }
}
