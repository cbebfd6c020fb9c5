package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

public class ProcessStatusHeartBeatChecker {

    public static List<Long> maybeAbortProcess(List<Long> runningIds) {
        // The processes among the given running ones whose worker gave no heartbeat (app cache
        // "mergeheartbeat_<progress id>", time in ms) in the last five minutes: they are no longer alive.
        List<Long> dead = new java.util.ArrayList<>(runningIds == null ? 0 : runningIds.size());
        if (runningIds == null) {
            return dead;
        }
        long now = System.currentTimeMillis();
        for (Long id : runningIds) {
            Long beat = kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get("mergeheartbeat_" + id, Long.class);
            if (beat == null || now - beat > 5L * 60L * 1000L) {
                dead.add(id);
            }
        }
        return dead;
    }
}
