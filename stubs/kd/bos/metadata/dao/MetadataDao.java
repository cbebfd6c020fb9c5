// Stand-in for the host platform: the store of form and entity metadata, kept in memory by number.
package kd.bos.metadata.dao;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in has no designer: it holds the metadata that is registered with it, under the
 * form or entity number, which is also its id.
 */
public final class MetadataDao {
    private static final Map<MetaCategory, Map<String, Object>> STORE = new EnumMap<>(MetaCategory.class);

    private MetadataDao() {
    }

    /** Registers the metadata of a form or entity under its number. */
    public static synchronized void register(String number, MetaCategory category, Object metadata) {
        STORE.computeIfAbsent(category, c -> new HashMap<>()).put(number, metadata);
    }

    /** The id of the metadata of the number, or null when there is none. */
    public static synchronized String getIdByNumber(String number, MetaCategory category) {
        Map<String, Object> byNumber = STORE.get(category);
        return byNumber != null && byNumber.containsKey(number) ? number : null;
    }

    /** The metadata of the id, or null when there is none. */
    public static synchronized Object readRuntimeMeta(String id, MetaCategory category) {
        Map<String, Object> byNumber = STORE.get(category);
        return byNumber == null || id == null ? null : byNumber.get(id);
    }
}
