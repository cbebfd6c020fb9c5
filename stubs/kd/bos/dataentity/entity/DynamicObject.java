// Stand-in for the host platform: a data entity whose values are kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.EntityStore;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState(this);
    /** Set on the copies of referenced objects that the store keeps; replaced by the stored object when read. */
    private boolean refStub;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            if (p instanceof DynamicProperty) {
                Object def = ((DynamicProperty) p).getDefaultValue();
                if (def != null) {
                    values.put(key(p.getName()), def);
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set(this.type.getPrimaryKeyName(), pk);
        }
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The host defers change tracking between these two calls; the stand-in tracks every set. */
    public void beginInit() {
    }

    public void endInit() {
    }

    /** Marks the object as unchanged since loading. */
    public void refreshDataEntityState() {
        state.setDirty(false);
    }

    /** Names of the properties set since the object was loaded or last saved. */
    public java.util.Set<String> getLastDirty() {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        for (IDataEntityProperty p : state.getBizChangedProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    public boolean isRefStub() {
        return refStub;
    }

    public void setRefStub(boolean refStub) {
        this.refStub = refStub;
    }

    /** The values as kept, by lower-case property name (used by the stand-in store). */
    public Map<String, Object> getValueMap() {
        return values;
    }

    @Override
    public Object getPkValue() {
        Object pk = values.get(key(type.getPrimaryKeyName()));
        if (pk == null) {
            // new data of an entity keyed by texts (metadata <entity>.idtype=text) has an empty text as its key
            return "text".equals(kd.bos.orm.EntityStore.metadata().getProperty(type.getName() + ".idtype")) ? (Object) "" : 0L;
        }
        return pk;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperty(name) != null;
    }

    public boolean containsValue(String name) {
        return values.containsKey(key(name));
    }

    public Object get(int index) {
        if (index < 0 || index >= type.getProperties().size()) {
            return null;
        }
        return get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            Object v = values.get(k);
            if (v instanceof DynamicObject && ((DynamicObject) v).refStub) {
                DynamicObject resolved = EntityStore.resolveStub((DynamicObject) v);
                values.put(k, resolved);
                return resolved;
            }
            if (v != null && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                DynamicObject ref = EntityStore.resolveRef(this, name, v);
                if (ref != null) {
                    values.put(k, ref);
                    return ref;
                }
                if (v instanceof Number && ((Number) v).longValue() == 0L && EntityStore.refTarget(type, name) != null) {
                    return null; // a reference holding id 0 refers to nothing, as on the platform
                }
            }
            return v;
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p != null && !isRefId(name)) {
            return p.getDefaultValue() != null ? p.getDefaultValue() : unsetText(p);
        }
        if (k.endsWith("_id") && k.length() > 3) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(key(base))) {
                Object b = values.get(key(base));
                if (b instanceof DynamicObject) {
                    return ((DynamicObject) b).getPkValue();
                }
                return b;
            }
            if (EntityStore.refTarget(type, base) != null) {
                return 0L; // an empty reference's id reads 0, as on the platform
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head != null && !(head instanceof DynamicObject) && !(head instanceof DynamicObjectCollection)) {
                head = EntityStore.resolveRefOrIdOnly(this, name.substring(0, dot), head);
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    /**
     * What an unset text field reads, as the platform's text property gives it: a text field (TextProp) or a combo the empty
     * text, a multi-language text an empty per-language text; any other field (reference, number, date) nothing.
     */
    private static Object unsetText(DynamicProperty p) {
        if (p instanceof kd.bos.entity.property.TextProp && p.getPropertyType() != ILocaleString.class || p instanceof kd.bos.entity.property.ComboProp) {
            return "";
        }
        return p.getPropertyType() == ILocaleString.class ? new OrmLocaleValue() : null;
    }

    /** Whether a property is the id of a reference field of the type (field_id beside the field). */
    private boolean isRefId(String name) {
        return name.length() > 3 && key(name).endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof kd.bos.dataentity.metadata.IComplexProperty;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public void set(String name, Object value) {
        String k = key(name);
        if (value == null && type.getProperty(name) instanceof DynamicCollectionProperty) {
            // a multi-select or entry field set to nothing is emptied, as the platform does
            getDynamicObjectCollection(name).clear();
            state.markChanged(name);
            return;
        }
        if (k.endsWith("_id") && k.length() > 3 && !values.containsKey(k) && (type.getProperty(name) == null || isRefId(name))) {
            String base = name.substring(0, name.length() - 3);
            DynamicProperty bp = type.getProperty(base);
            boolean isRef = bp == null ? EntityStore.refTarget(type, base) != null
                    : !(bp instanceof DynamicCollectionProperty) && (values.get(key(base)) instanceof DynamicObject
                            || bp instanceof kd.bos.dataentity.metadata.IComplexProperty || EntityStore.refTarget(type, base) != null);
            if (isRef) {
                name = base;
                k = key(base);
                if (value instanceof Number && ((Number) value).longValue() == 0L) {
                    value = null;
                }
            }
        }
        if (value instanceof Number && type.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty
                && type.getProperty(name).getPropertyType() == String.class) {
            value = value.toString(); // a text field (such as a drop-down) keeps a number given to it as its text
        }
        if (value instanceof Boolean && type.getProperty(name) instanceof kd.bos.entity.property.TextProp) {
            value = value.toString(); // a text field keeps a yes/no given to it as its text
        }
        if ((value == null || value instanceof Number || value instanceof String) && type.getProperty(name) instanceof kd.bos.entity.property.BooleanProp) {
            value = value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString())); // a check box set with 1/0 (or emptied) holds true/false
        } else if (value == null && type.getProperty(name) instanceof kd.bos.entity.property.TextProp
                && type.getProperty(name).getPropertyType() == String.class && !k.equalsIgnoreCase(type.getPrimaryKeyName())) {
            value = ""; // a text field emptied reads the empty text, as on the platform
        } else if (value == null && type.getProperty(name) instanceof kd.bos.entity.property.DecimalProp) {
            value = BigDecimal.ZERO; // a decimal field emptied reads 0, as on the platform
        }
        if (value instanceof String && type.getProperty(name) != null && type.getProperty(name).getPropertyType() == ILocaleString.class) {
            value = new OrmLocaleValue((String) value); // a multi-language field set with a text holds it in the current language
        } else if (value instanceof Map && !(value instanceof OrmLocaleValue) && type.getProperty(name) != null
                && type.getProperty(name).getPropertyType() == ILocaleString.class) {
            OrmLocaleValue texts = new OrmLocaleValue(); // set with a LocaleString, or its texts by language as JSON carries them, it holds the same texts
            ((Map<?, ?>) value).forEach((language, text) -> texts.put(String.valueOf(language), text == null ? null : text.toString()));
            value = texts;
        }
        if (value instanceof Double || value instanceof Float) {
            value = java.math.BigDecimal.valueOf(((Number) value).doubleValue()); // the platform's decimal fields hold BigDecimal
        } else if ((value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?") || value instanceof Long || value instanceof Integer)
                && type.getProperty(name) != null && type.getProperty(name).getPropertyType() == java.math.BigDecimal.class) {
            // a decimal field set with the text of a number or with a whole number holds the number as a decimal
            value = new java.math.BigDecimal(value.toString().trim());
        } else if (value instanceof Long && type.getProperty(name) instanceof kd.bos.entity.property.IntegerProp) {
            value = ((Long) value).intValue(); // an integer field set with a whole number holds an Integer
        }
        if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)
                && type.getProperty(name) instanceof DynamicCollectionProperty && isMulBasedata((DynamicCollectionProperty) type.getProperty(name))) {
            // a multi-select field set with a plain collection keeps its own collection and takes the rows given
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll((DynamicObjectCollection) value);
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            own.clear();
            own.addAll(rows);
            state.markChanged(name);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            coll.setParent(this);
        }
        if (value instanceof String && k.equalsIgnoreCase(type.getPrimaryKeyName()) && ((String) value).matches("-?\\d{1,18}")
                && !"text".equals(EntityStore.metadata().getProperty(type.getName() + ".idtype"))
                && !(type.getProperty(name) instanceof kd.bos.entity.property.TextProp)) {
            value = Long.valueOf((String) value); // a long primary key set with a number's text holds the number (unless declared text)
        }
        type.ensureProperty(name, value);
        values.put(k, value);
        state.markChanged(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** The name of the property at an index (query results: the order of the selected fields). */
    private String nameAt(int index) {
        return type.getProperties().get(index).getName();
    }

    public String getString(int index) {
        return getString(nameAt(index));
    }

    public long getLong(int index) {
        return getLong(nameAt(index));
    }

    public int getInt(int index) {
        return getInt(nameAt(index));
    }

    public BigDecimal getBigDecimal(int index) {
        return getBigDecimal(nameAt(index));
    }

    public boolean getBoolean(int index) {
        return getBoolean(nameAt(index));
    }

    public Date getDate(int index) {
        return getDate(nameAt(index));
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(nameAt(index));
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (s.indexOf('.') >= 0 || s.indexOf('E') >= 0) {
            return new BigDecimal(s).longValue();
        }
        return Long.parseLong(s);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public Timestamp getTimestamp(String name) {
        Date d = getDate(name);
        return d == null ? null : new Timestamp(d.getTime());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null) {
            return new LocaleString();
        }
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            throw new ClassCastException(name + " holds entry rows, not a referenced object");
        }
        return EntityStore.resolveRefOrIdOnly(this, name, v);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicCollectionProperty cp = type.ensureCollectionProperty(name);
        DynamicObjectCollection coll = name.equalsIgnoreCase(cp.getName()) && isMulBasedata(cp)
                ? new MulBasedataDynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this)
                : new DynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this);
        values.put(k, coll);
        return coll;
    }

    private static boolean isMulBasedata(DynamicCollectionProperty cp) {
        return cp.getClass().getSimpleName().startsWith("MulBasedata");
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    /**
     * The platform's text of a data entity: its type's name and, in brackets, its values comma-separated in its properties'
     * order (an unset one null), which callers cut by position; then any value kept without a property of its type.
     */
    @Override
    public String toString() {
        StringJoiner text = new StringJoiner(", ", type.getName() + "[", "]");
        Map<String, Object> rest = new LinkedHashMap<>(values);
        IDataEntityProperty[] properties;
        synchronized (type) {
            properties = type.getProperties().toArray(new IDataEntityProperty[0]);
        }
        for (IDataEntityProperty p : properties) {
            text.add(String.valueOf(rest.remove(key(p.getName()))));
        }
        rest.values().forEach(v -> text.add(String.valueOf(v)));
        return text.toString();
    }
}
