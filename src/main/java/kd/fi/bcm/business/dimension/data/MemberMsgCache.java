package kd.fi.bcm.business.dimension.data;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberMsgCache {

    /*
     * Member lookups of one model, cached: a member is found by its number (or by the key field
     * set with setCustomKey, or by id with setIdAsKey) in the dimension given by number (or
     * directly by member entity name), and one of its fields is returned.
     */
    private final long modelId;
    private boolean idAsKey;
    private String customKey;
    private final Map<String, String> selectFields = new HashMap<>(8);
    private final Map<String, QFilter> customFilters = new HashMap<>(8);
    private final Map<String, DynamicObject> cache = new HashMap<>(64);

    public MemberMsgCache(long modelId) {
        this.modelId = modelId;
    }

    public void setIdAsKey(boolean idAsKey) {
        this.idAsKey = idAsKey;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    /** The fields to read for the dimension (id, number and name are always read). */
    public void setSelectfiled(String dim, String fields) {
        selectFields.put(dim, fields);
    }

    public void addCustomFilter(String dim, QFilter filter) {
        customFilters.put(dim, filter);
    }

    /** Announces a lookup; the member is read when getMsg asks for it. */
    public void setFilter(String dim, String field, Object value) {
    }

    /** Lookups of members of other dimensions are read on demand as well. */
    public void cacheOthersDimMem(String dim, Object schemeId) {
    }

    private String keyField() {
        return idAsKey ? "id" : (customKey == null ? "number" : customKey);
    }

    private DynamicObject find(String dim, Object key) {
        String keyField = keyField();
        String ck = dim + "|" + keyField + "|" + key;
        if (cache.containsKey(ck)) {
            return cache.get(ck);
        }
        String entity = dim;
        QFilter filter = new QFilter("model", "=", modelId);
        if (!dim.startsWith("bcm_")) {
            DynamicObject d = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dim)});
            if (d == null) {
                cache.put(ck, null);
                return null;
            }
            entity = d.getString("membermodel");
            if ("bcm_userdefinedmembertree".equals(entity)) {
                filter.and(new QFilter("dimension", "=", d.getLong("id")));
            }
        }
        filter.and(new QFilter(keyField, "=", "id".equals(keyField) ? Long.valueOf(String.valueOf(key)) : key));
        if (customFilters.containsKey(dim)) {
            filter.and(customFilters.get(dim));
        }
        String fields = "id,number,name" + (selectFields.containsKey(dim) ? "," + selectFields.get(dim) : "");
        java.util.LinkedHashSet<String> unique = new java.util.LinkedHashSet<>(java.util.Arrays.asList(fields.replace(" ", "").split(",")));
        DynamicObject row = QueryServiceHelper.queryOne(entity, String.join(",", unique), new QFilter[]{filter});
        cache.put(ck, row);
        return row;
    }

    /** A field of the member with that key, or null. */
    public Object getMsg(String dim, String key, String field) {
        DynamicObject row = find(dim, key);
        return row == null ? null : row.get(field);
    }

    public Object getMsg(String dim, long id, String field) {
        boolean old = idAsKey;
        idAsKey = true;
        try {
            return getMsg(dim, String.valueOf(id), field);
        } finally {
            idAsKey = old;
        }
    }
}
