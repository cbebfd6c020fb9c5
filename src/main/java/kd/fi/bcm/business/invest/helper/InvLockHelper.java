package kd.fi.bcm.business.invest.helper;

import java.util.Optional;

public class InvLockHelper {
    private static final java.util.Set<String> LOCKS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Runs the work while holding the lock of the year's change case page dimensions (one holder
     * at a time); a message when the lock is held by another run, empty when the work ran.
     */
    public static Optional<String> newAddOrRemoveCasePageDimTryLock(Long yearId, long scope, Runnable work) {
        String key = "invcasepagedim|" + yearId + "|" + scope;
        if (!LOCKS.add(key)) {
            return Optional.of(kd.bos.dataentity.resource.ResManager.loadKDString("其他用户正在处理变动案例页面维度，请稍后再试。",
                    "InvLockHelper_0", "fi-bcm-business"));
        }
        try {
            work.run();
            return Optional.empty();
        } finally {
            LOCKS.remove(key);
        }
    }

}
