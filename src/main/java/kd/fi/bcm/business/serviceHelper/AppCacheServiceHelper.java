package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCacheServiceHelper {

    /*
     * An application-wide cache kept in this process: values by key, each with an optional
     * lifetime in seconds after which it is gone.
     */
    public static final String TEMPLATE_DISPENSE_PREFIX = "templatedispense_";
    public static final String MEASURE_PREFIX = "measure_";

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>(64);

    public static void put(String key, Object value) {
        put(key, value, 0);
    }

    /** @param timeoutSeconds the lifetime, 0 or less for no limit */
    public static void put(String key, Object value, int timeoutSeconds) {
        long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, new Object[]{value, expires});
        }
    }

    /**
     * Puts the value only where the key holds none (or an expired one), in one step with the look-up.
     *
     * @return the value the key held, null where this call put the value
     */
    public static Object putIfAbsent(String key, Object value, int timeoutSeconds) {
        Object[] entry = {value, timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE};
        Object[] held = CACHE.compute(key, (k, e) -> e != null && (Long) e[1] >= System.currentTimeMillis() ? e : entry);
        return held == entry ? null : held[0];
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return (T) entry[0];
    }

    /** The value of the key as the given type; text values are converted for Boolean and numbers. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> type) {
        Object value = get(key);
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String s = String.valueOf(value);
        if (type == String.class) {
            return (T) s;
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(s);
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(s);
        }
        if (type == Long.class) {
            return (T) Long.valueOf(s);
        }
        return type.cast(value);
    }

    public static String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }

    public static void clear() {
        CACHE.clear();
    }

    /** Drops the cached measures of the model's cube. */
    public static void clearMeasureCache(String modelNumber) {
        CACHE.keySet().removeIf(k -> k.startsWith(MEASURE_PREFIX + modelNumber));
    }

    /** Drops the cached template dispensing of the model. */
    public static void removeTemplateDispenseCache(String modelNumber) {
        CACHE.keySet().removeIf(k -> k.startsWith(TEMPLATE_DISPENSE_PREFIX + modelNumber));
    }
}
