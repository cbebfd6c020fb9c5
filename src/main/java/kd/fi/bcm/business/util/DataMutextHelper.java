package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * Exclusive edit locks on business data: one holder per data key, entity and operation. A lock
 * records who holds it (userid, username) and since when (time). Locks are kept in this process.
 */
public class DataMutextHelper {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String key(String dataKey, String entity, String opKey) {
        return entity + "|" + opKey + "|" + dataKey;
    }

    /**
     * Takes the lock for the current user; true when it is now held by this user (taken now, or
     * already held by the same user unless strict is true).
     */
    public static boolean request(String dataKey, String entity, String opKey, Boolean strict) {
        String user = RequestContext.getOrCreate().getUserId();
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", user);
        info.put("username", RequestContext.getOrCreate().getUserName());
        info.put("time", String.valueOf(System.currentTimeMillis()));
        Map<String, String> held = LOCKS.putIfAbsent(key(dataKey, entity, opKey), info);
        return held == null || (!Boolean.TRUE.equals(strict) && user != null && user.equals(held.get("userid")));
    }

    /** The holder of the lock (userid, username, time); null when the data is not locked. */
    public static Map<String, String> getLockInfo(String dataKey, String entity, String opKey) {
        Map<String, String> held = LOCKS.get(key(dataKey, entity, opKey));
        return held == null ? null : new HashMap<>(held);
    }

    public static void release(String dataKey, String entity, String opKey) {
        LOCKS.remove(key(dataKey, entity, opKey));
    }

    /** As request; when another user holds the lock, the view shows who does. */
    public static boolean requestMutex(IFormView view, String dataKey, String entity, String opKey) {
        if (request(dataKey, entity, opKey, Boolean.FALSE)) {
            return true;
        }
        Map<String, String> held = getLockInfo(dataKey, entity, opKey);
        if (view != null && held != null) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "数据正在被“%s”编辑，当前为只读。", "DataMutextHelper_0", "fi-bcm-business"), held.get("username")));
        }
        return false;
    }
}
