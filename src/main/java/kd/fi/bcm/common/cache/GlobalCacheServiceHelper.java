package kd.fi.bcm.common.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The application's shared caches (for all users of this process): a common cache of computed
 * values and a cache of dimension member structures, both keyed by text.
 */
public class GlobalCacheServiceHelper {

    /** A cache of values by key. */
    public static class BcmCache {

        private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

        /** The value under the key; computed by the loader and kept when missing (a null result is not kept). */
        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, Supplier<T> loader) {
            Object v = values.get(key);
            if (v == null) {
                v = loader.get();
                if (v != null) {
                    Object old = values.putIfAbsent(key, v);
                    if (old != null) {
                        v = old;
                    }
                }
            }
            return (T) v;
        }

        /** The value under the key, or null (nothing is loaded). */
        @SuppressWarnings("unchecked")
        public <T> T getIfPresent(String key) {
            return (T) values.get(key);
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        public void replaceCache(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void invalidateByKey(String key) {
            values.remove(key);
        }

        public void invalidateByKeys(String[] keys) {
            for (String k : keys) {
                values.remove(k);
            }
        }

        public void invalidateStartsWithKey(String prefix) {
            values.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    private static final BcmCache COMMON = new BcmCache();
    private static final BcmCache DIM_MEMBER = new BcmCache();
    private static final String TEMPLATE_MODEL_PREFIX = "templateModel_";
    private static final String NODE_PREFIX = "node_";

    private GlobalCacheServiceHelper() {
    }

    public static BcmCache getCommonCache() {
        return COMMON;
    }

    public static BcmCache getDimMemberCache() {
        return DIM_MEMBER;
    }

    public static <T> T getOrLoadFromCommonCache(String key, Supplier<T> loader) {
        return COMMON.getOrLoad(key, loader);
    }

    /** A value kept under the key in the common cache (for structures built once and shared). */
    public static <T> T getOrLoadNode(String key, Supplier<T> loader) {
        return COMMON.getOrLoad(NODE_PREFIX + key, loader);
    }

    /** Like {@link #getOrLoadNode(String, Supplier)} for keys fixed in code. */
    public static <T> T getOrLoadNodeFixKey(String key, Supplier<T> loader) {
        return COMMON.getOrLoad(key, loader);
    }

    public static void invalidateCacheByKey(String key) {
        COMMON.invalidateByKey(key);
        COMMON.invalidateByKey(NODE_PREFIX + key);
    }

    /** Forgets what is cached for the template. */
    public static void invalidateTemplateModel(String templateId) {
        COMMON.invalidateStartsWithKey(TEMPLATE_MODEL_PREFIX + templateId);
    }

    /** The key prefix of what is cached about a dimension of a model. */
    public static String packAboutDimCacheKey(String modelNumber, String dimension) {
        return modelNumber + "_" + dimension + "_";
    }

    /**
     * Forgets what is cached about the dimension, so the next use reads it again; with all true also
     * what other keys built on it hold.
     */
    public static void reloadDimensionCache(String modelNumber, String dimNumber, boolean all) {
        String prefix = packAboutDimCacheKey(modelNumber, dimNumber);
        DIM_MEMBER.invalidateStartsWithKey(prefix);
        if (all) {
            COMMON.invalidateStartsWithKey(prefix);
            COMMON.invalidateStartsWithKey(NODE_PREFIX + prefix);
        }
    }
}
