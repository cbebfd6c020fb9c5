/*
 * Keeps an entity's field values in a map under the entity's field names, so a model is both a
 * plain map and a serializable object. Setters store values as given, and typed getters convert
 * whatever was stored (a number, a string, a data entity or another such map) on the way out.
 * loadSimple copies an entity's identifying fields in, and subclasses add their own keys to the
 * same map.
 */
package kd.fi.bcm.business.template.model;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An entity held as a map of its field values under the entity's field names (id, number, name,
 * ...), with typed accessors for the common ones. It is what the template models are made of, so
 * that they can be cached (serialized) and turned back into data entities.
 */
public class DynaEntityObject extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String DATA_ENTITY_NUMBER = "dataentitynumber";
    public static final String PERM_CLASS = "permclass";

    /**
     * Goes through toLong, so an id stored as a number, a numeric string, a data entity or a
     * nested map reads back as a long; an absent id reads as 0.
     */
    public long getId() {
        return getLong(ID);
    }

    public void setId(long id) {
        put(ID, id);
    }

    public String getNumber() {
        return getString(NUMBER);
    }

    public void setNumber(String number) {
        put(NUMBER, number);
    }

    public String getName() {
        Object v = get(NAME);
        return v == null ? null : v.toString();
    }

    public void setName(String name) {
        put(NAME, name);
    }

    /** The number of the entity the values come from. */
    public String getDataEntityNumber() {
        return getString(DATA_ENTITY_NUMBER);
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        put(DATA_ENTITY_NUMBER, dataEntityNumber);
    }

    public Object getPermClass() {
        return get(PERM_CLASS);
    }

    public void setPermClass(Object permClass) {
        put(PERM_CLASS, permClass);
    }

    /** Takes id, number, name and entity number of the given entity. */
    public DynaEntityObject loadSimple(DynamicObject dy) {
        // A null entity leaves the map as it is. Number and name are copied only when the entity
        // type declares them, so entities without those properties don't fail, and the entity
        // number comes from the type's name.
        if (dy != null) {
            setId(dy.getLong(ID));
            if (dy.getDataEntityType().getProperty(NUMBER) != null) {
                setNumber(dy.getString(NUMBER));
            }
            if (dy.getDataEntityType().getProperty(NAME) != null) {
                setName(dy.getString(NAME));
            }
            setDataEntityNumber(dy.getDataEntityType().getName());
        }
        return this;
    }

    protected String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    protected long getLong(String key) {
        return toLong(get(key));
    }

    protected int getInt(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        // A missing or blank value reads as 0, as do values of other types; a non-numeric string
        // such as "x" makes parseInt throw NumberFormatException.
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Integer.parseInt(((String) v).trim());
        }
        return 0;
    }

    protected boolean getBool(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Only Boolean true, "true" in any case or "1" count as true: "TRUE" gives true, while
        // "yes" or "0" gives false.
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    protected BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        // Other values go through their text, so an Integer 3 becomes 3 and "1.50" keeps scale 2;
        // text that is not a number throws NumberFormatException.
        return new BigDecimal(v.toString());
    }

    protected static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // A referenced data entity or nested model yields its own id, so a reference field may
        // hold either the object or the id.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong(ID);
        }
        if (v instanceof DynaEntityObject) {
            return ((DynaEntityObject) v).getId();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }
}
