package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry of DimensionCachedStore instances, one per user, model, dimension and member
 * entity key. The map is a ConcurrentHashMap, so concurrent callers may share it safely.
 */
public class CacheStoreManager {

    private CacheStoreManager() {
    }

    private static Map<String, DimensionCachedStore> cachedStoreMap = new ConcurrentHashMap<>(3);

    /**
     * Replaces any existing store for the key with a fresh store and closes the old one once the
     * fresh store is registered.
     */
    public static DimensionCachedStore createNewStore(long modelId, long dimensionId, String memberEntityName) {

        String key = CachedImportResult.buildKey(modelId, dimensionId, memberEntityName);

        DimensionCachedStore dimensionCachedStore = new DimensionCachedStore();

        DimensionCachedStore dimCach = cachedStoreMap.put(key, dimensionCachedStore);

        if (Objects.nonNull(dimCach))
            dimCach.close();

        return dimensionCachedStore;
    }

    public static DimensionCachedStore getOrCreateStore(long modelId, long dimensionId, String memberEntityName) {

        String key = CachedImportResult.buildKey(modelId, dimensionId, memberEntityName);

        return cachedStoreMap.computeIfAbsent(key, k -> new DimensionCachedStore());
    }

    public static DimensionCachedStore getCurrentWorkStore() {
        return getOrCreateStore(
                PersistentHelper.getModelId(),
                PersistentHelper.getDimensionId(),
                PersistentHelper.getEntityName());
    }

    public static String serializeStore(long modelId, long dimensionId, String memberEntityName) {
        return getOrCreateStore(modelId, dimensionId, memberEntityName).serialize();
    }

    public static String serializeCurrentWorkStore() {
        return getCurrentWorkStore().serialize();
    }

    /**
     * Removes and closes the store of the current user, model, dimension and entity. Does nothing
     * if no store is registered.
     */
    public static void clearStore() {

        String key = CachedImportResult.buildKey(PersistentHelper.getModelId(),
                PersistentHelper.getDimensionId(),
                PersistentHelper.getEntityName());

        DimensionCachedStore cachedStore = cachedStoreMap.remove(key);

        if (Objects.nonNull(cachedStore))
            cachedStore.close();
    }

}
