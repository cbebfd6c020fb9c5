// Stand-in for the host platform: the one in-process entity store behind the service helpers and ORM.
// Entities are kept by entity number and id as deep copies; references are kept as stubs and read back
// from the store, so what a query returns is what was saved. Each entity is also a row of its SQL table
// (EntityTables), so that the given SQL reads and writes the same data.
package kd.bos.orm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.algo.expr.Expr;
import kd.bos.algo.expr.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000000L);
    private static Properties metadata;

    private EntityStore() {
    }

    // ---------------------------------------------------------------- ids

    public static long genLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    // ---------------------------------------------------------------- metadata file

    /** entity/metadata.properties: "entity.field=target entity" (or "*.field") for reference fields. */
    public static synchronized Properties metadata() {
        if (metadata == null) {
            metadata = kd.bos.launcher.PartResources.load("entity/metadata", "entity/metadata.properties");
        }
        return metadata;
    }

    private static String rootEntityName(IDataEntityType type) {
        IDataEntityType t = type;
        while (t != null && t.getParent() != null) {
            t = t.getParent();
        }
        return t == null ? null : t.getName();
    }

    /** The entity a reference field points to, or null if the field is not known as a reference. */
    public static String refTarget(DynamicObjectType type, String field) {
        if (type == null || field == null) {
            return null;
        }
        DynamicProperty p = type.getProperty(field);
        if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
            return ((DynamicComplexProperty) p).getComplexType().getName();
        }
        if (p instanceof DynamicCollectionProperty) {
            return null;
        }
        if (!(type instanceof EntityType)) {
            return null;
        }
        String root = rootEntityName(type);
        String f = field.toLowerCase();
        String target = metadata().getProperty(root + "." + f);
        if (target != null && !(EntityMetadataCache.getDataEntityType(root).getProperty(f) instanceof kd.bos.entity.property.BasedataProp)) {
            // a plain field (a text, multi-language text, check box, combo, number or date, or one with its starting value), or a
            // field the entity has none of, refers to nothing: the entity's type makes no reference of its declaration
            return null;
        }
        if (target == null) {
            target = metadata().getProperty("*." + f);
        }
        if ("$self".equals(target)) {
            target = root;
        }
        // an item-class field refers to the entity its type field names
        return target != null && target.startsWith("itemclass:") ? null : target;
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id.toString().trim().isEmpty() || "0".equals(id.toString().trim());
    }

    private static Object normId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.parseLong(s);
            }
            return s;
        }
        return id;
    }

    // ---------------------------------------------------------------- reference resolution (called by DynamicObject)

    public static synchronized DynamicObject resolveStub(DynamicObject stub) {
        DynamicObject stored = find(stub.getDynamicObjectType().getName(), stub.getPkValue());
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject c = copy(stub);
        c.setRefStub(false);
        return c;
    }

    /** A raw id kept in a reference field, read as the referenced object; null if the field is no reference. */
    public static DynamicObject resolveRef(DynamicObject owner, String field, Object rawId) {
        // ids are longs: other values (texts, years as ints, flags) in a field of a reference's name stay as they are;
        // a field the metadata declares a reference of its entity takes an id given as a text too, as the platform's does
        if (!(rawId instanceof Long) && !(rawId instanceof String && ((String) rawId).matches("\\d{1,18}")
                && owner.getDynamicObjectType().getProperty(field) instanceof kd.bos.entity.property.BasedataProp)) {
            return null;
        }
        String target = itemClassTarget(owner, field);
        if (target == null) {
            return null;
        }
        if (isEmptyId(rawId)) {
            return null;
        }
        return loadOrIdOnly(target, rawId);
    }

    /** The entity a reference field refers to; an item-class field's is the one its row's type field names. */
    private static String itemClassTarget(DynamicObject owner, String field) {
        DynamicProperty p = owner.getDynamicObjectType().getProperty(field);
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            String typeField = ((kd.bos.entity.property.ItemClassProp) p).getTypePropName();
            // a field of an entry's rows whose type field the header holds (the paste page's dimtype) reads it there
            Object type = owner.getDynamicObjectType().getProperty(typeField) == null && owner.getParent() instanceof DynamicObject
                    ? ((DynamicObject) owner.getParent()).get(typeField) : owner.get(typeField);
            return type == null || type.toString().isEmpty() ? null : type.toString();
        }
        return refTarget(owner.getDynamicObjectType(), field);
    }

    /** getDynamicObject on a field that holds an id: the stored object, else an object holding only that id. */
    public static DynamicObject resolveRefOrIdOnly(DynamicObject owner, String field, Object rawId) {
        if (isEmptyId(rawId)) {
            return null;
        }
        String target = itemClassTarget(owner, field);
        if (target == null) {
            target = metadata().getProperty("*." + field.toLowerCase());
        }
        if (target == null || "$self".equals(target)) {
            target = "$self".equals(target) ? owner.getDynamicObjectType().getName() : field;
        }
        return loadOrIdOnly(target, rawId);
    }

    private static synchronized DynamicObject loadOrIdOnly(String target, Object rawId) {
        DynamicObject stored = find(target, rawId);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject idOnly = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
        idOnly.set("id", normId(rawId));
        idOnly.getDataEntityState().setFromDatabase(false);
        return idOnly;
    }

    // ---------------------------------------------------------------- copies

    /** A deep copy; stored references stay stubs so that reading them goes back to the store. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, false, 0);
    }

    private static DynamicObject copy(DynamicObject src, boolean toStore, int depth) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        c.getValueMap().clear();
        c.setRefStub(src.isRefStub());
        for (Map.Entry<String, Object> e : src.getValueMap().entrySet()) {
            DynamicProperty p = src.getDynamicObjectType().getProperty(e.getKey());
            if (toStore && p != null && p.isDbIgnore()) {
                continue; // a field or entry its entity does not keep (isDbIgnore): the save stores none of it
            }
            if (toStore && e.getValue() == null && p instanceof kd.bos.entity.property.TextProp) {
                // a text field saved empty reads the empty text, as its column holds one on the platform (a multi-language one an empty per-language text)
                c.getValueMap().put(e.getKey(), p.getPropertyType() == kd.bos.dataentity.entity.ILocaleString.class ? new OrmLocaleValue() : "");
                continue;
            }
            c.getValueMap().put(e.getKey(), copyValue(c, e.getValue(), toStore, depth));
        }
        c.getDataEntityState().setFromDatabase(true);
        return c;
    }

    private static Object copyValue(DynamicObject owner, Object v, boolean toStore, int depth) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection coll = src instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), owner)
                    : new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                if (row != null) {
                    coll.add(copy(row, toStore, depth));
                }
            }
            return coll;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (depth > 4) {
                DynamicObject idOnly = new DynamicObject(ref.getDynamicObjectType());
                idOnly.getValueMap().clear();
                idOnly.getValueMap().put(ref.getDynamicObjectType().getPrimaryKeyName().toLowerCase(), ref.getPkValue());
                idOnly.setRefStub(true);
                return idOnly;
            }
            DynamicObject c = copy(ref, toStore, depth + 1);
            if (toStore) {
                c.setRefStub(true);
            }
            return c;
        }
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue l = new OrmLocaleValue();
            l.putAll((OrmLocaleValue) v);
            return l;
        }
        if (v instanceof LocaleString) {
            LocaleString l = new LocaleString();
            l.putAll((LocaleString) v);
            return l;
        }
        if (v instanceof java.sql.Timestamp) {
            return new java.sql.Timestamp(((java.sql.Timestamp) v).getTime());
        }
        if (v instanceof Date) {
            // a date-time kept in the store comes back as the database gives it
            return toStore && v.getClass() == Date.class ? new java.sql.Timestamp(((Date) v).getTime()) : new Date(((Date) v).getTime());
        }
        return v;
    }

    // ---------------------------------------------------------------- table access

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(rowsOf(entity), k -> new LinkedHashMap<>());
    }

    /** The entity whose rows an entity keeps its fields on (metadata "entity.rowsof=other", one table on the platform), else itself. */
    private static String rowsOf(String entity) {
        String e = entity.toLowerCase();
        return metadata().getProperty(e + ".rowsof", e).trim().toLowerCase();
    }

    /** The entities and permission items each platform entity table (PlatformMetaRows.ENTITY_TABLES) was last built from. */
    private static final Map<String, List<Object>> ENTITY_TABLES_SOURCE = new HashMap<>();

    /** The table as read: the platform's metadata tables that nothing stored answer from the registries. */
    private static LinkedHashMap<Object, DynamicObject> readTable(String entity) {
        LinkedHashMap<Object, DynamicObject> t = table(entity);
        if (PlatformMetaRows.ENTITY_TABLES.contains(entity.toLowerCase())) { // of the entities as they hold rows now, and the registered forms and their entities
            java.util.Set<String> entities = new java.util.TreeSet<>();
            TABLES.forEach((name, rows) -> { // tables holding rows (and this one as it is built): one a lookup left empty, named after a field it took for a reference, is no entity
                if (!rows.isEmpty() || rows == t) {
                    entities.add(name);
                }
            });
            kd.bos.form.FormMetadataCache.getFormConfigs().values().forEach(form -> entities.add(form.getFormId())); // a list form is a permission object too (bcm_templatelist)
            kd.bos.form.FormMetadataCache.getFormConfigs().values().forEach(form -> entities.add(form.getEntityTypeId() == null ? form.getFormId() : form.getEntityTypeId()));
            List<Object> source = java.util.Arrays.asList(entities, new ArrayList<>(table("perm_permitem").keySet()));
            if (t.isEmpty() || !source.equals(ENTITY_TABLES_SOURCE.get(entity.toLowerCase()))) { // built anew only when what it is read from changed
                t.clear();
                PlatformMetaRows.entityRows(entity.toLowerCase(), entities, t, table("perm_permitem").values());
                ENTITY_TABLES_SOURCE.put(entity.toLowerCase(), source);
            }
        }
        PlatformMetaRows.fill(entity, t);
        return t;
    }

    private static synchronized DynamicObject find(String entity, Object pk) {
        EntityTables.takeWritten();
        if (entity == null || pk == null) {
            return null;
        }
        return readTable(entity).get(normId(pk));
    }

    public static synchronized List<DynamicObject> all(String entity) {
        EntityTables.takeWritten();
        return new ArrayList<>(readTable(entity).values());
    }

    // ---------------------------------------------------------------- save / delete

    private static void assignIds(DynamicObject obj) {
        String pkName = obj.getDynamicObjectType().getPrimaryKeyName();
        Object pk = obj.getValueMap().get(pkName.toLowerCase());
        if (isEmptyId(pk)) {
            // an entity whose ids are texts on the platform (metadata <entity>.idtype=text, such as perm_role) gets its id as a text
            boolean text = "text".equals(metadata().getProperty(obj.getDynamicObjectType().getName() + ".idtype"));
            obj.set(pkName, text ? (Object) String.valueOf(genLongId()) : genLongId());
        }
        for (Object v : new ArrayList<>(obj.getValueMap().values())) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        assignIds(row);
                    }
                }
            } else if (v instanceof MulBasedataDynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null && isEmptyId(row.getValueMap().get("pkid"))) {
                        row.getValueMap().put("pkid", genLongId());
                    }
                }
            }
        }
    }

    /** Saves (inserts or replaces) the objects under their entity number; gives new ones their ids. */
    public static synchronized Object[] save(DynamicObject[] objs) {
        EntityTables.takeWritten();
        List<Object> pks = new ArrayList<>();
        if (objs == null) {
            return new Object[0];
        }
        for (DynamicObject obj : objs) {
            if (obj == null) {
                continue;
            }
            assignIds(obj);
            DynamicObject snapshot = copy(obj, true, 0);
            snapshot.setRefStub(false);
            Object pk = normId(obj.getPkValue());
            table(obj.getDynamicObjectType().getName()).put(pk, snapshot);
            try {
                EntityTables.write(snapshot);
            } catch (RuntimeException e) {
                throw new IllegalStateException(obj.getDynamicObjectType().getName() + " not written to its table: " + e.getMessage(), e);
            }
            obj.getDataEntityState().setFromDatabase(true);
            pks.add(obj.getPkValue());
        }
        return pks.toArray();
    }

    public static synchronized int delete(String entity, Object[] pks) {
        EntityTables.takeWritten();
        LinkedHashMap<Object, DynamicObject> t = TABLES.get(rowsOf(entity));
        if (t == null || pks == null) {
            return 0;
        }
        List<Object> removed = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (pk != null && t.remove(normId(pk)) != null) {
                removed.add(normId(pk));
            }
        }
        EntityTables.remove(entity, removed);
        return removed.size();
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : select(entity, filters)) {
            pks.add(o.getPkValue());
        }
        return delete(entity, pks.toArray());
    }

    // ---------------------------------------------------------------- reading paths

    /** The value at a path such as "model.number" or "entryentity.amount"; rows picks the entry row in use. */
    private static Object pathValue(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        for (int i = 0; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject d = (DynamicObject) cur;
            String seg = segs[i].toLowerCase();
            if (i == 0 && segs.length > 1 && seg.equals(d.getDynamicObjectType().getName().toLowerCase())
                    && !d.getValueMap().containsKey(seg)) {
                continue;
            }
            Object v;
            if (d.getValueMap().containsKey(seg)) {
                v = d.getValueMap().get(seg);
            } else if (rows.containsKey(seg)) {
                v = rows.get(seg);
                if (v == null) {
                    return null;
                }
                if (i == segs.length - 1) {
                    return null;
                }
                cur = v;
                continue;
            } else if (seg.endsWith("_id") && d.getValueMap().containsKey(seg.substring(0, seg.length() - 3))) {
                v = d.getValueMap().get(seg.substring(0, seg.length() - 3));
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            } else if (seg.equals(d.getDynamicObjectType().getPrimaryKeyName().toLowerCase())) {
                v = d.getPkValue();
            } else if (i == segs.length - 1 && (d.getDynamicObjectType().getProperty(segs[i]) instanceof kd.bos.entity.property.TextProp
                    || d.getDynamicObjectType().getProperty(segs[i]) instanceof kd.bos.entity.property.ComboProp)) {
                return ""; // a text field or a combo never set reads empty, as its column holds an empty text on the platform
            } else if (i + 2 >= segs.length && refTarget(d.getDynamicObjectType(), segs[i]) != null) {
                if (i + 1 == segs.length || "id".equalsIgnoreCase(segs[i + 1])) {
                    return 0L; // a reference never set: its id reads 0, as its column holds 0 on the platform
                }
                v = null; // a reference never set: empty
            } else {
                return null;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObject row = rows.get(seg);
                if (row == null || i == segs.length - 1) {
                    return null;
                }
                cur = row;
                continue;
            }
            if (i == segs.length - 1) {
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).getPkValue();
                }
                if (v == null && refTarget(d.getDynamicObjectType(), segs[i]) != null) {
                    return 0L; // an empty reference reads 0
                }
                if (v instanceof LocaleString) {
                    return ((LocaleString) v).getLocaleValue();
                }
                return v;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = find(ref.getDynamicObjectType().getName(), ref.getPkValue());
                cur = stored != null ? stored : ref;
            } else if (v != null && !isEmptyId(v)) {
                String target = itemClassTarget(d, segs[i]);
                cur = target == null ? null : find(target, v);
                if (cur == null && "id".equalsIgnoreCase(segs[i + 1]) && i + 1 == segs.length - 1) {
                    return v;
                }
            } else {
                // the id of an empty reference reads 0, as the platform's query gives it
                return "id".equalsIgnoreCase(segs[i + 1]) && i + 1 == segs.length - 1 ? (Object) 0L : null;
            }
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }

    /** Entry collections a path runs through, outermost first, as "entry" or "entry/subentry". */
    private static void collectionsOf(DynamicObjectType type, String path, List<String> out) {
        String[] segs = path.split("\\.");
        if (segs.length < 2) {
            return;
        }
        String first = segs[0].toLowerCase();
        DynamicProperty p = type.getProperty(first);
        if (p instanceof DynamicCollectionProperty) {
            add(out, first);
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (item != null && segs.length > 2 && item.getProperty(segs[1]) instanceof DynamicCollectionProperty) {
                add(out, first + "/" + segs[1].toLowerCase());
            }
            return;
        }
        if (p == null) {
            // a sub-entry named directly
            for (IDataEntityProperty ep : type.getProperties()) {
                if (ep instanceof DynamicCollectionProperty) {
                    DynamicObjectType item = ((DynamicCollectionProperty) ep).getDynamicCollectionItemPropertyType();
                    if (item != null && item.getProperty(first) instanceof DynamicCollectionProperty) {
                        add(out, ep.getName().toLowerCase());
                        add(out, ep.getName().toLowerCase() + "/" + first);
                    }
                }
            }
        }
    }

    private static void add(List<String> out, String s) {
        if (!out.contains(s)) {
            out.add(s);
        }
    }

    /** Every combination of entry rows that the paths need (one context with no rows if none). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject obj, List<String> colls) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String c : colls) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : result) {
                DynamicObjectCollection rows;
                String name;
                int slash = c.indexOf('/');
                if (slash < 0) {
                    name = c;
                    Object v = obj.getValueMap().get(c);
                    rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
                } else {
                    name = c.substring(slash + 1);
                    DynamicObject parentRow = ctx.get(c.substring(0, slash));
                    Object v = parentRow == null ? null : parentRow.getValueMap().get(name);
                    rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
                }
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(ctx);
                    m.put(name, null);
                    next.add(m);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> m = new HashMap<>(ctx);
                        m.put(name, row);
                        next.add(m);
                    }
                }
            }
            result = next;
        }
        return result;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    f.collectProperties(paths);
                }
            }
        }
        return paths;
    }

    private static boolean test(QFilter[] filters, Function<String, Object> fields) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(fields)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- whole objects

    /** The stored objects (as copies) that pass the filters; a filter on entry rows passes if any row does. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters) {
        return select(entity, filters, null, -1);
    }

    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> paths = filterPaths(filters);
        for (DynamicObject obj : all(entity)) {
            List<String> colls = new ArrayList<>();
            for (String p : paths) {
                collectionsOf(obj.getDynamicObjectType(), p, colls);
            }
            for (Map<String, DynamicObject> ctx : contexts(obj, colls)) {
                if (test(filters, path -> pathValue(obj, path, ctx))) {
                    out.add(obj);
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<Object[]> keyed = new ArrayList<>();
            List<String[]> order = parseOrder(orderBy);
            for (DynamicObject obj : out) {
                Object[] k = new Object[order.size() + 1];
                for (int i = 0; i < order.size(); i++) {
                    k[i] = pathValue(obj, order.get(i)[0], new HashMap<>());
                }
                k[order.size()] = obj;
                keyed.add(k);
            }
            keyed.sort(rowComparator(order, null));
            out.clear();
            for (Object[] k : keyed) {
                out.add((DynamicObject) k[order.size()]);
            }
        }
        if (top >= 0 && out.size() > top) {
            out = new ArrayList<>(out.subList(0, top));
        }
        List<DynamicObject> copies = new ArrayList<>(out.size());
        for (DynamicObject o : out) {
            copies.add(copy(o));
        }
        return copies;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = find(entity, pk);
        if (stored == null || rowsOf(entity).equals(entity.toLowerCase())) {
            return stored == null ? null : copy(stored);
        }
        // the row of the entity it shares, read as the entity asked for
        DynamicObject typed = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
        typed.getValueMap().clear();
        typed.getValueMap().putAll(copy(stored).getValueMap());
        typed.getDataEntityState().setFromDatabase(true);
        return typed;
    }

    // ---------------------------------------------------------------- flat queries

    /** One selected field: its expression and the name it comes back under. */
    public static final class SelectItem {
        public final String expr;
        public final String alias;

        SelectItem(String expr, String alias) {
            this.expr = expr;
            this.alias = alias;
        }
    }

    /** Splits "id, number, model.number as modelnum" at top-level commas. */
    public static List<SelectItem> parseSelect(String fields) {
        List<SelectItem> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        for (String part : splitTop(fields)) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String lower = s.toLowerCase();
            int as = lastTopLevelAs(lower);
            if (as > 0) {
                items.add(new SelectItem(s.substring(0, as).trim(), s.substring(as + 4).trim()));
            } else {
                String[] ws = s.split("\\s+");
                if (ws.length == 2 && Expr.isFieldName(ws[0]) && Expr.isFieldName(ws[1])) {
                    items.add(new SelectItem(ws[0], ws[1]));
                } else {
                    items.add(new SelectItem(s, s));
                }
            }
        }
        return items;
    }

    private static int lastTopLevelAs(String lower) {
        int depth = 0;
        boolean quote = false;
        int found = -1;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && lower.startsWith(" as ", i)) {
                found = i;
            }
        }
        return found;
    }

    public static List<String> splitTop(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0 && !quote) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts;
    }

    /** "number asc, seq desc" into {field, "asc"|"desc"} pairs. */
    public static List<String[]> parseOrder(String orderBy) {
        List<String[]> order = new ArrayList<>();
        if (orderBy == null) {
            return order;
        }
        for (String part : splitTop(orderBy)) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] ws = s.split("\\s+");
            String dir = ws.length > 1 && "desc".equalsIgnoreCase(ws[ws.length - 1]) ? "desc" : "asc";
            String field = ws.length > 1 && ("desc".equalsIgnoreCase(ws[ws.length - 1]) || "asc".equalsIgnoreCase(ws[ws.length - 1]))
                    ? s.substring(0, s.length() - ws[ws.length - 1].length()).trim() : s;
            order.add(new String[]{field, dir});
        }
        return order;
    }

    /** Compares key arrays: the first keys in the order's directions, nulls first as the host database does. */
    public static Comparator<Object[]> rowComparator(List<String[]> order, int[] index) {
        return (a, b) -> {
            for (int i = 0; i < order.size(); i++) {
                int k = index == null ? i : index[i];
                Object x = Values.plain(a[k]);
                Object y = Values.plain(b[k]);
                int c;
                if (x == null && y == null) {
                    c = 0;
                } else if (x == null) {
                    c = -1;
                } else if (y == null) {
                    c = 1;
                } else {
                    Integer r = Values.compare(x, y);
                    c = r == null ? 0 : r;
                }
                if (c != 0) {
                    return "desc".equals(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** The result of a flat query: the field names (aliases) and one value array per row. */
    public static final class Rows {
        public final List<String> names;
        public final List<Object[]> data;

        Rows(List<String> names, List<Object[]> data) {
            this.names = names;
            this.data = data;
        }
    }

    /** Runs a query: one row per entity (per entry row if entry fields are named), fields under their aliases. */
    public static synchronized Rows query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<SelectItem> items = parseSelect(fields);
        // no fields named: every field, as "*"
        if (items.isEmpty() || items.size() == 1 && "*".equals(items.get(0).expr)) {
            items.clear();
            List<DynamicObject> objs = all(entity);
            DynamicObjectType t = objs.isEmpty() ? EntityMetadataCache.getDataEntityType(entity) : objs.get(0).getDynamicObjectType();
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    items.add(new SelectItem(p.getName(), p.getName()));
                }
            }
        }
        List<Expr> exprs = new ArrayList<>();
        List<String> paths = new ArrayList<>(filterPaths(filters));
        String[] aggs = new String[items.size()];
        boolean anyAgg = false;
        for (int k = 0; k < items.size(); k++) {
            SelectItem it = items.get(k);
            java.util.regex.Matcher am = AGGREGATE.matcher(it.expr.trim());
            String inner = it.expr;
            if (am.matches()) {
                aggs[k] = am.group(1).toLowerCase();
                anyAgg = true;
                inner = am.group(2).trim();
                if ("*".equals(inner) || inner.isEmpty()) {
                    inner = "1";
                }
            }
            Expr e = Expr.isFieldName(inner) ? null : Expr.parse(inner);
            if (aggs[k] != null && e == null) {
                items.set(k, new SelectItem(inner, it.alias));
            }
            exprs.add(e);
            if (e == null) {
                paths.add(inner);
            } else {
                e.collectFields(paths);
            }
        }
        List<String[]> order = parseOrder(orderBy);
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<String> names = new ArrayList<>();
        for (SelectItem it : items) {
            names.add(it.alias);
        }
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject obj : all(entity)) {
            List<String> colls = new ArrayList<>();
            for (String p : paths) {
                collectionsOf(obj.getDynamicObjectType(), p, colls);
            }
            for (Map<String, DynamicObject> ctx : contexts(obj, colls)) {
                Function<String, Object> fieldsOf = path -> pathValue(obj, path, ctx);
                if (!test(filters, fieldsOf)) {
                    continue;
                }
                Object[] row = new Object[items.size() + order.size()];
                for (int i = 0; i < items.size(); i++) {
                    row[i] = exprs.get(i) == null ? fieldsOf.apply(items.get(i).expr) : Values.plain(exprs.get(i).eval(fieldsOf));
                }
                if (anyAgg) {
                    keyed.add(row);
                    continue;
                }
                for (int i = 0; i < order.size(); i++) {
                    String of = order.get(i)[0];
                    int at = names.indexOf(of);
                    row[items.size() + i] = at >= 0 ? row[at] : fieldsOf.apply(of);
                }
                keyed.add(row);
            }
        }
        if (anyAgg) {
            Object[] total = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                total[i] = aggregate(aggs[i], keyed, i);
            }
            List<Object[]> one = new ArrayList<>();
            one.add(total);
            return new Rows(names, one);
        }
        if (!order.isEmpty()) {
            int[] index = new int[order.size()];
            for (int i = 0; i < index.length; i++) {
                index[i] = items.size() + i;
            }
            keyed.sort(rowComparator(order, index));
        }
        List<Object[]> data = new ArrayList<>();
        for (Object[] row : keyed) {
            if (top >= 0 && data.size() >= top) {
                break;
            }
            Object[] r = new Object[items.size()];
            System.arraycopy(row, 0, r, 0, r.length);
            data.add(r);
        }
        return new Rows(names, data);
    }

    private static final java.util.regex.Pattern AGGREGATE =
            java.util.regex.Pattern.compile("(?i)(count|sum|max|min|avg)\\s*\\((.*)\\)");

    /** count, sum, max, min or avg of column i of the rows (the column's first value if no aggregate is named). */
    private static Object aggregate(String kind, List<Object[]> rows, int i) {
        if (kind == null) {
            return rows.isEmpty() ? null : rows.get(0)[i];
        }
        if ("count".equals(kind)) {
            int n = 0;
            for (Object[] r : rows) {
                if (Values.plain(r[i]) != null) {
                    n++;
                }
            }
            return n;
        }
        java.math.BigDecimal sum = null;
        Object best = null;
        int n = 0;
        for (Object[] r : rows) {
            Object v = Values.plain(r[i]);
            if (v == null) {
                continue;
            }
            n++;
            if ("sum".equals(kind) || "avg".equals(kind)) {
                java.math.BigDecimal d = Values.toDecimal(v);
                sum = sum == null ? d : sum.add(d);
            } else {
                Integer c = best == null ? null : Values.compare(v, best);
                if (best == null || ("max".equals(kind) ? c > 0 : c < 0)) {
                    best = v;
                }
            }
        }
        if ("sum".equals(kind)) {
            return sum;
        }
        if ("avg".equals(kind)) {
            return sum == null ? null : sum.divide(java.math.BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP);
        }
        return best;
    }

    /** A query's rows as plain DynamicObjects whose properties are the aliases. */
    public static DynamicObjectCollection toCollection(String entity, Rows rows) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String n : rows.names) {
            type.addProperty(new DynamicSimpleProperty(n, Object.class, null));
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(type, null);
        for (Object[] r : rows.data) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                o.getValueMap().put(rows.names.get(i).toLowerCase(), r[i]);
            }
            coll.add(o);
        }
        return coll;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).data.isEmpty();
    }

    /** Whether any stored entity refers to the object (by a reference field, also in entry rows). */
    public static synchronized boolean isReferenced(String entity, Object pk) {
        EntityTables.takeWritten();
        Object id = normId(pk);
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : TABLES.entrySet()) {
            for (DynamicObject o : t.getValue().values()) {
                if (refersTo(o, entity, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refersTo(DynamicObject o, String entity, Object id) {
        for (Map.Entry<String, Object> e : o.getValueMap().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refersTo(row, entity, id)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if (ref.getDynamicObjectType().getName().equalsIgnoreCase(entity) && id.equals(normId(ref.getPkValue()))) {
                    return true;
                }
            } else if (v != null && !isEmptyId(v) && entity.equalsIgnoreCase(refTarget(o.getDynamicObjectType(), e.getKey()))
                    && id.equals(normId(v))) {
                return true;
            }
        }
        return false;
    }

    /** A copy of every table, for a transaction that may roll back. */
    public static synchronized Object snapshot() {
        EntityTables.takeWritten();
        Map<String, LinkedHashMap<Object, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Object, DynamicObject>> t : TABLES.entrySet()) {
            LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    /** Puts back the tables of a snapshot, in the store and in the database tables of the entities. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        if (snapshot != null) {
            TABLES.clear();
            TABLES.putAll((Map<String, LinkedHashMap<Object, DynamicObject>>) snapshot);
            EntityTables.rewrite(TABLES);
        }
    }

    /**
     * Takes into the stored entities what SQL wrote to their table: the rows before and after it (fid -> column
     * -> value). A new row is a new entity, a row gone an entity deleted, a changed column the field it holds.
     */
    public static synchronized void takeRows(String table, Map<Object, Map<String, Object>> before,
            Map<Object, Map<String, Object>> after) {
        String entity = EntityTables.entityOf(table);
        if (entity == null) {
            return;
        }
        LinkedHashMap<Object, DynamicObject> stored = table(entity);
        for (Map.Entry<Object, Map<String, Object>> row : after.entrySet()) {
            if (row.getKey() == null) {
                continue;
            }
            Object pk = normId(row.getKey());
            Map<String, Object> old = before.get(row.getKey());
            DynamicObject obj = stored.get(pk);
            if (obj == null) {
                obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                obj.getValueMap().put(obj.getDynamicObjectType().getPrimaryKeyName().toLowerCase(), pk);
                obj.getDataEntityState().setFromDatabase(true);
                stored.put(pk, obj);
                old = null;
            }
            takeColumns(entity, obj, old, row.getValue(), "fid");
        }
        for (Object pk : before.keySet()) {
            if (pk != null && !after.containsKey(pk)) {
                stored.remove(normId(pk));
            }
        }
    }

    /** As takeRows, for the rows of an entry's table (fentryid -> column -> value): rows of the entities' entry. */
    public static synchronized void takeEntryRows(String entity, String entry, Map<Object, Map<String, Object>> before,
            Map<Object, Map<String, Object>> after) {
        LinkedHashMap<Object, DynamicObject> stored = table(entity);
        for (Map.Entry<Object, Map<String, Object>> row : after.entrySet()) {
            DynamicObject parent = stored.get(normId(row.getValue().get("fid")));
            if (row.getKey() == null || parent == null) {
                continue;
            }
            Map<String, Object> old = before.get(row.getKey());
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
            DynamicObject r = entryRow(rows, row.getKey());
            if (r == null) {
                r = new DynamicObject(rows.getDynamicObjectType());
                r.getValueMap().put(r.getDynamicObjectType().getPrimaryKeyName().toLowerCase(), normId(row.getKey()));
                rows.add(r);
                old = null;
            }
            takeColumns(entity + "." + entry, r, old, row.getValue(), "fentryid");
        }
        for (Map.Entry<Object, Map<String, Object>> row : before.entrySet()) {
            DynamicObject parent = stored.get(normId(row.getValue().get("fid")));
            if (row.getKey() != null && parent != null && !after.containsKey(row.getKey())) {
                DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
                rows.remove(entryRow(rows, row.getKey()));
            }
        }
    }

    private static DynamicObject entryRow(DynamicObjectCollection rows, Object key) {
        for (DynamicObject r : rows) {
            if (normId(key).equals(normId(r.getPkValue()))) {
                return r;
            }
        }
        return null;
    }

    /** Sets the fields whose columns changed (all that hold a value if the row is new). */
    private static void takeColumns(String prefix, DynamicObject obj, Map<String, Object> old, Map<String, Object> row, String key) {
        for (Map.Entry<String, Object> c : row.entrySet()) {
            String column = c.getKey();
            if (key.equals(column) || "fentryid".equals(key) && "fid".equals(column) || !column.startsWith("f") || column.length() < 2
                    || (old == null ? c.getValue() == null : java.util.Objects.equals(old.get(column), c.getValue()))) {
                continue;
            }
            String field = EntityTables.fieldOf(prefix, obj.getDynamicObjectType(), obj, column);
            Object value = EntityTables.toField(obj.getDynamicObjectType(), field, column, obj.getValueMap().get(field), c.getValue());
            obj.getDynamicObjectType().ensureProperty(field, value);
            obj.getValueMap().put(field, value);
        }
    }
}
