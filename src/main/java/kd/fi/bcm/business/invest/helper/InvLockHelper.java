package kd.fi.bcm.business.invest.helper;

import java.util.Optional;

public class InvLockHelper {
    public static Optional<String> newAddOrRemoveCasePageDimTryLock(Long value, long id, Object value2) {
        // PENDING formplugin/invest/changecase/InvCaseHandleListPlugin.java:317
        return null;
    }

}
