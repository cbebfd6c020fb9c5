package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.Collections;
import java.util.WeakHashMap;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;

/**
 * A cache local to this process: import checks keep a row's result under a key built from the
 * checker, the entity and the number it looked at, so that a later row with the same key can reuse it.
 */
public class LocalCacheHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Map<String, Object> CACHE = Collections.synchronizedMap(new WeakHashMap<>(16));

    public static void put(String key, ImportResultEntry entry) {
        if (key == null) {
            return;
        }
        if (entry == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, entry);
        }
    }
}
