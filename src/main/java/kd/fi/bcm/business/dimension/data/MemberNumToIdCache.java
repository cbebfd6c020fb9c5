package kd.fi.bcm.business.dimension.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * The ids of a model's members by the value of one field (the number, or the custom key such as "name"), per
 * dimension; the filters set for a dimension narrow the members looked up (a text filter gathers the values of its
 * field, a number filter such as the parent replaces the one before).
 */
public class MemberNumToIdCache {
    private boolean needStoragetype;
    private String customkey;
    private final long modelId;
    private final Map<String, Map<String, Set<Object>>> filters = new HashMap<>();
    private final Map<String, Set<Long>> found = new HashMap<>();

    public MemberNumToIdCache(long modelId) {
        this.modelId = modelId;
    }

    /** The ids of the dimension's members whose key field holds the value, within the dimension's filters. */
    public Set<Long> getIds(String dimensionNumber, String keyValue) {
        if (keyValue == null) {
            return Collections.emptySet();
        }
        String keyField = customkey == null ? "number" : customkey;
        Map<String, Set<Object>> narrow = filters.getOrDefault(dimensionNumber, Collections.emptyMap());
        String cacheKey = dimensionNumber + '|' + keyValue + '|' + narrow;
        return found.computeIfAbsent(cacheKey, k -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("dimension.number", "=", dimensionNumber));
            filter.and(new QFilter(keyField, "=", keyValue));
            narrow.forEach((field, values) -> {
                if (!field.equals(keyField)) {
                    filter.and(new QFilter(field, "in", values));
                }
            });
            // Share members repeat a stored member under another parent: with the storage type asked for, only
            // the stored ones answer.
            if (needStoragetype) {
                filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber), "id",
                    filter.toArray(), "dseq")) {
                ids.add(row.getLong("id"));
            }
            return ids;
        });
    }

    public void setCustomkey(String customkey) {
        this.customkey = customkey;
    }

    /** Adds a value of the field that the dimension's members are looked up among. */
    public void setFilter(String dimensionNumber, String field, String value) {
        if (value != null) {
            filters.computeIfAbsent(dimensionNumber, k -> new HashMap<>()).computeIfAbsent(field, k -> new HashSet<>()).add(value);
        }
    }

    /** Narrows the dimension's members to the one value of the field (such as the parent id), in place of the one before. */
    public void setFilter(String dimensionNumber, String field, long value) {
        Set<Object> values = new HashSet<>();
        values.add(value);
        filters.computeIfAbsent(dimensionNumber, k -> new HashMap<>()).put(field, values);
    }

    public void setNeedStoragetype(boolean needStoragetype) {
        this.needStoragetype = needStoragetype;
    }
}
