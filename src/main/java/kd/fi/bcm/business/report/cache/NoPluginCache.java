/*
 * Implements the page-cache contract over two in-memory hash maps, one for plain string values and
 * one for big objects, whose keys never collide.
 */
package kd.fi.bcm.business.report.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * A page cache for work done outside a form (no plug-in, no page): values kept in memory for
 * the life of this object.
 */
public class NoPluginCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>(16);
    private final Map<String, String> bigObjects = new HashMap<>(4);

    public NoPluginCache() {
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        // A null value removes the key, so the values map never holds a null and getAll returns
        // none.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        // Each entry goes through the single put, so null values in the map remove their keys too.
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void batchRemove(List<String> keys) {
        for (String key : keys) {
            values.remove(key);
        }
    }

    @Override
    public String getBigObject(String key) {
        return bigObjects.get(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        bigObjects.put(key, value);
    }

    @Override
    public void removeBigObject(String key) {
        bigObjects.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        // Returns a copy, so later changes to it do not reach the cache; big objects are left out.
        return new HashMap<>(values);
    }

    /**
     * Nothing to flush: every put and remove has already changed the maps.
     */
    @Override
    public void saveChanges() {
    }
}
