// Stand-in for the host platform: values cached for the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) VALUES.get().get(key);
    }

    /** The cached value; a key not cached yet is loaded once and its value (null too) kept. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<T> loader) {
        Map<Object, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = loader.load();
        values.put(key, value);
        return value;
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    public static boolean exists(Object key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
