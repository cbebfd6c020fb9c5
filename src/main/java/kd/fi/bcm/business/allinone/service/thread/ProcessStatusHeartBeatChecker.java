package kd.fi.bcm.business.allinone.service.thread;

import java.util.List;

public class ProcessStatusHeartBeatChecker {

    public static List<Long> maybeAbortProcess(List<Long> arg0) {
        // The processes among the given running ones whose worker gave no heartbeat (app cache
        // "mergeheartbeat_<progress id>", time in ms) in the last five minutes: they are no longer alive.
        List<Long> dead = new java.util.ArrayList<>(arg0 == null ? 0 : arg0.size());
        if (arg0 == null) {
            return dead;
        }
        long now = System.currentTimeMillis();
        for (Long id : arg0) {
            Long beat = kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get("mergeheartbeat_" + id, Long.class);
            if (beat == null || now - beat > 5L * 60L * 1000L) {
                dead.add(id);
            }
        }
        return dead;
    }
}
