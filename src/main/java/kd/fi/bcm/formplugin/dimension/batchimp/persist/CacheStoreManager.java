package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Static registry of DimensionCachedStore instances, one per user, model, dimension and member
 * entity key. The map is a plain HashMap, so concurrent callers are not synchronized.
 */
public class CacheStoreManager {

    private CacheStoreManager() {
    }

    private static Map<String, DimensionCachedStore> cachedStoreMap = new HashMap<>(3);

    /**
     * Replaces any existing store for the key and closes the old one before registering a fresh
     * store.
     */
    public static DimensionCachedStore createNewStore(long modelId, long dimensionId, String memberEntityName) {

        String key = CachedImportResult.buildKey(modelId, dimensionId, memberEntityName);

        DimensionCachedStore dimCach = cachedStoreMap.remove(key);

        if (Objects.nonNull(dimCach))
            dimCach.close();

        DimensionCachedStore dimensionCachedStore = new DimensionCachedStore();

        cachedStoreMap.put(key, dimensionCachedStore);

        return dimensionCachedStore;
    }

    public static DimensionCachedStore getOrCreateStore(long modelId, long dimensionId, String memberEntityName) {

        String key = CachedImportResult.buildKey(modelId, dimensionId, memberEntityName);

        if (Objects.nonNull(cachedStoreMap.get(key))) {
            return cachedStoreMap.get(key);
        }
        DimensionCachedStore dimensionCachedStore = new DimensionCachedStore();

        cachedStoreMap.put(key, dimensionCachedStore);

        return dimensionCachedStore;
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
