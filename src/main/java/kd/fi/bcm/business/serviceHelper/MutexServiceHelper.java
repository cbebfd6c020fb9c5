package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.context.RequestContext;

public class MutexServiceHelper {

    /*
     * Exclusive locks on an object (id) of an entity for an operation, held in this process.
     * A lock records the user who took it ("userid") and the time.
     */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>(16);

    private static String key(Object id, String entity, Object operation) {
        return entity + "|" + id + "|" + operation;
    }

    /** Takes the lock; false when another user holds it (the holder may take it again). */
    public static boolean request(String id, String entity, Object operation) {
        String userId = RequestContext.get().getUserId();
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", userId);
        info.put("time", String.valueOf(System.currentTimeMillis()));
        info.put("entity", entity);
        info.put("operation", String.valueOf(operation));
        Map<String, String> holder = LOCKS.putIfAbsent(key(id, entity, operation), info);
        return holder == null || userId.equals(holder.get("userid"));
    }

    /** The holder of the lock (userid, time, entity, operation), or null when no one holds it (as the callers test). */
    public static Map<String, String> getLockInfo(String id, String entity, Object operation) {
        Map<String, String> info = LOCKS.get(key(id, entity, operation));
        return info == null ? null : new HashMap<>(info);
    }

    /** Releases the lock if the current user holds it. */
    public static boolean release(String id, String entity, String operation) {
        String k = key(id, entity, operation);
        Map<String, String> info = LOCKS.get(k);
        if (info == null) {
            return true;
        }
        if (!RequestContext.get().getUserId().equals(info.get("userid"))) {
            return false;
        }
        return LOCKS.remove(k, info);
    }

    public static void forceRelease(String id, String entity, Object operation) {
        LOCKS.remove(key(id, entity, operation));
    }
}
