// Stand-in for the host platform: the string cache of a page, kept in memory by page id.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> STORE = new ConcurrentHashMap<>();
    private static final String BIG_PREFIX = "bigobject:";
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values() {
        return STORE.computeIfAbsent(pageId == null ? "" : pageId, k -> new LinkedHashMap<String, String>());
    }

    @Override
    public String get(String key) {
        synchronized (STORE) {
            return values().get(key);
        }
    }

    @Override
    public void put(String key, String value) {
        synchronized (STORE) {
            if (value == null) {
                values().remove(key);
            } else {
                values().put(key, value);
            }
        }
    }

    @Override
    public void put(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void remove(String key) {
        synchronized (STORE) {
            values().remove(key);
        }
    }

    @Override
    public void batchRemove(java.util.List<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /** A big value is kept as any other; the key space is its own. */
    @Override
    public String getBigObject(String key) {
        return get(BIG_PREFIX + key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(BIG_PREFIX + key, value);
    }

    @Override
    public void removeBigObject(String key) {
        remove(BIG_PREFIX + key);
    }

    @Override
    public Map<String, String> getAll() {
        synchronized (STORE) {
            return new LinkedHashMap<>(values());
        }
    }

    @Override
    public void saveChanges() {
        // Values are kept as soon as they are put.
    }
}
