package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One share-case assignment (bcm_invsharecaseset row): which share case an org (entity, with a
 * member range) uses in a scenario. Base-data fields are held by id.
 */
public class InvShareCaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String[] FIELDS = {"entity", "range", "scenario", "sharecase", "creator", "createdate"};

    private final Map<String, Object> values = new HashMap<>(8);

    public InvShareCaseSet() {
    }

    /** Takes the fields from a query row (base data as ids). */
    public InvShareCaseSet(DynamicObject row) {
        values.put("id", row.get("id"));
        for (String f : FIELDS) {
            Object v = row.get(f);
            values.put(f, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
    }

    public Object get(String field) {
        return values.get(field);
    }

    public void set(String field, Object value) {
        values.put(field, value);
    }

    public long getEntityId() {
        return toLong(values.get("entity"));
    }

    public int getRange() {
        Object v = values.get("range");
        return v == null || v.toString().isEmpty() ? 10 : Integer.parseInt(v.toString());
    }

    public long getScenarioId() {
        return toLong(values.get("scenario"));
    }

    public long getShareCaseId() {
        return toLong(values.get("sharecase"));
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }
}
