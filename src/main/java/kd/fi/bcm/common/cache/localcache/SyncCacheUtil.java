package kd.fi.bcm.common.cache.localcache;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.common.cache.MemberReader;

/**
 * Keeps the local member caches of dimension trees in step. The member trees ("bcm_...membertree")
 * are cached per node and kept in step by broadcast: a change records when a cache key changed, and
 * a member deletion records the deleted member ids per model and dimension, so that each local
 * cache can drop them. This process is the only node, so the records live here.
 */
public class SyncCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, Long> CACHE_TIMES = new ConcurrentHashMap<>(16);
    private static final Map<String, Set<Long>> DELETED_MEMBERS = new ConcurrentHashMap<>(16);

    /** Marks the cache under the key as changed now. */
    public static void updateAppCacheTime(String cacheKey) {
        if (cacheKey != null) {
            CACHE_TIMES.put(cacheKey, System.currentTimeMillis());
        }
    }

    /** Whether the entity's members are cached locally and kept in step by broadcast: the member trees. */
    public static boolean isBroadcastCache(String entityName) {
        return entityName != null && entityName.startsWith("bcm_") && entityName.endsWith("membertree");
    }

    /** Records the ids of members deleted from the dimension, for the local caches to drop. */
    public static void saveMemberCache(long modelId, long dimensionId, Set<Long> memberIds) {
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        DELETED_MEMBERS.computeIfAbsent(key(modelId, dimensionId), k -> Collections.synchronizedSet(new HashSet<>(16)))
                .addAll(memberIds);
    }

    public static void saveMemberCache(long modelId, Long dimensionId, Set<Long> memberIds) {
        if (dimensionId != null) {
            saveMemberCache(modelId, dimensionId.longValue(), memberIds);
        }
    }

    /** Forgets the deleted members recorded for the dimension, once its cache has been reloaded. */
    public static void removeMemberCache(String modelNumber, String dimensionNumber) {
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        if (modelId == null) {
            return;
        }
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionNumber);
        if (dimensionId != null) {
            DELETED_MEMBERS.remove(key(modelId, dimensionId));
        }
    }

    private static String key(long modelId, long dimensionId) {
        return modelId + "_" + dimensionId;
    }
}
