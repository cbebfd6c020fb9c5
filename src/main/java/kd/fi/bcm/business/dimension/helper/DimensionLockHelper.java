package kd.fi.bcm.business.dimension.helper;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import kd.bos.dlock.DLockInfo;

public class DimensionLockHelper {

    public static void executeWithDimensionLock(long arg0, int arg1, TimeUnit arg2, String arg3, Object arg4) {
        // TODO behaviour
    }

    public static Optional<DLockInfo> getWorkingLockInfo(long arg0) {
        // TODO behaviour
        return null;
    }
}
