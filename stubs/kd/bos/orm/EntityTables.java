// Stand-in for the host platform: keeps the entity store and the SQL tables one store. Each saved entity is
// also a row of its table (entity -> table, field -> column), and what SQL writes to an entity's table goes
// back into the stored entities.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;

/**
 * The platform's naming: an entity's table is t_ and the entity number (bcm_model: t_bcm_model) unless
 * entity/tables.properties names another (bcm_entitymembertree: t_bcm_structofent); the primary key is fid,
 * a field is the column f and its name (number: fnumber), a reference field f, its name and id (model:
 * fmodelid), a multi-language field the column of its text in the current language; the file may name
 * another column (entity.field=fcolumn). An entry whose table the file names (entity.entry=t_table) is kept
 * there, a row each: fentryid its id, fid the entity's id, fseq its place, its fields as above
 * (entity.entry.field=fcolumn); other entries stay in the entity store only. The rows of a multi-select field are
 * kept in its link table, the entity's table, _ and the field: fpkid their id, fid the entity's id, fbasedataid the
 * one picked. Tables and columns that a save needs and that no schema script made are made then.
 */
public final class EntityTables {
    private static final Pattern FIELD = Pattern.compile("[a-z][a-z0-9_]*");
    private static final Pattern WRITE = Pattern.compile(
            "(?is)^\\s*(?:/\\*.*?\\*/\\s*)*(?:update|insert\\s+into|delete\\s+from|delete|merge\\s+into|truncate\\s+table)\\s+([a-z0-9_\\.\\[\\]\"]+).*");
    private static Properties names;
    /** table -> entity, or "" for a table that holds no entity (its primary key is not fid). */
    private static final Map<String, String> ENTITY_OF = new HashMap<>();
    /** table -> column -> {type, size}. */
    private static final Map<String, Map<String, Object[]>> COLUMNS = new HashMap<>();
    /** table -> its rows (fid -> column -> value) as the entity store last took them. */
    private static final Map<String, Map<Object, Map<String, Object>>> TAKEN = new HashMap<>();
    /** Entity tables that SQL wrote since the store last took their rows. */
    private static final java.util.Set<String> WRITTEN = new java.util.LinkedHashSet<>();

    private EntityTables() {
    }

    private static synchronized Properties names() {
        if (names == null) {
            names = kd.bos.launcher.PartResources.load("entity/tables", "entity/tables.properties");
        }
        return names;
    }

    /** The table of an entity: the one entity/tables.properties names, else t_ and the entity number. */
    public static String tableOf(String entity) {
        String e = entity.toLowerCase(Locale.ENGLISH);
        return names().getProperty(e, "t_" + e).trim().toLowerCase(Locale.ENGLISH);
    }

    /** The table that entity/tables.properties names for an entity's entry, or null. */
    static String entryTable(String entity, String entry) {
        String t = names().getProperty(entity + "." + entry);
        return t != null && t.trim().startsWith("t_") ? t.trim().toLowerCase(Locale.ENGLISH) : null;
    }

    /** {entity, entry} whose rows an entry table holds, or null. */
    static String[] entryOf(String table) {
        for (String key : names().stringPropertyNames()) {
            String[] parts = key.toLowerCase(Locale.ENGLISH).split("\\.");
            if (parts.length == 2 && table.equalsIgnoreCase(names().getProperty(key).trim())) {
                return parts;
            }
        }
        return null;
    }

    /** The entries kept in tables of their own and the multi-select fields ({field, link table}) of an entity. */
    private static List<String[]> entriesAndLinksOf(String entity) {
        List<String[]> entries = entriesOf(entity);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                entries.add(new String[]{p.getName(), linkTable(entity, p.getName().toLowerCase(Locale.ENGLISH))});
            }
        }
        return entries;
    }

    private static List<String[]> entriesOf(String entity) {
        List<String[]> entries = new ArrayList<>();
        for (String key : names().stringPropertyNames()) {
            String[] parts = key.toLowerCase(Locale.ENGLISH).split("\\.");
            if (parts.length == 2 && parts[0].equals(entity) && entryTable(parts[0], parts[1]) != null) {
                entries.add(new String[]{parts[1], entryTable(parts[0], parts[1])});
            }
        }
        return entries;
    }

    /** The key column of an entity's or an entry's table. */
    static String keyColumn(String table) {
        return entryOf(table) == null ? "fid" : "fentryid";
    }

    /** The entity whose rows a table holds, or null: a named table, else t_ and the entity number, keyed by fid. */
    static synchronized String entityOf(String table) {
        String t = table.replaceAll("[\\[\\]\"]", "").toLowerCase(Locale.ENGLISH);
        if (t.indexOf('.') >= 0) {
            t = t.substring(t.lastIndexOf('.') + 1);
        }
        String entity = ENTITY_OF.get(t);
        if (entity == null) {
            entity = "";
            for (String e : names().stringPropertyNames()) {
                if (names().getProperty(e).trim().equalsIgnoreCase(t)) {
                    entity = e.toLowerCase(Locale.ENGLISH);
                }
            }
            if (entity.isEmpty() && t.startsWith("t_") && keyedByFid(t)) {
                entity = t.substring(2);
            }
            ENTITY_OF.put(t, entity);
        }
        return entity.isEmpty() ? null : entity;
    }

    private static boolean keyedByFid(String table) {
        List<String> keys = DB.getPrimaryKeys(null, table);
        return keys.size() == 1 && "fid".equals(keys.get(0));
    }

    /** The entity table that an SQL statement writes (update, insert, delete, merge, truncate), or null. */
    public static String writtenTable(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (!m.matches()) {
            return null;
        }
        String t = m.group(1).replaceAll("[\\[\\]\"]", "").toLowerCase(Locale.ENGLISH);
        t = t.indexOf('.') >= 0 ? t.substring(t.lastIndexOf('.') + 1) : t;
        return entityOf(t) == null && entryOf(t) == null ? null : t;
    }

    /** Before SQL writes an entity's table: its rows as they are, if the store has not taken them yet. */
    public static void beforeSqlWrite(String table) {
        if (!TAKEN.containsKey(table)) {
            TAKEN.put(table, DB.rows(table, keyColumn(table), null));
        }
    }

    /** After SQL wrote an entity's table: the store takes the rows when it is next used. */
    public static void afterSqlWrite(String table) {
        WRITTEN.add(table);
    }

    /** The entity store takes what SQL wrote to its entities' tables since it last looked (called on each use). */
    static void takeWritten() {
        if (WRITTEN.isEmpty()) {
            return;
        }
        List<String> tables = new ArrayList<>(WRITTEN);
        WRITTEN.clear();
        for (String table : tables) {
            Map<Object, Map<String, Object>> rows = DB.rows(table, keyColumn(table), null);
            String[] entry = entryOf(table);
            if (entry == null) {
                EntityStore.takeRows(table, TAKEN.get(table), rows);
            } else {
                EntityStore.takeEntryRows(entry[0], entry[1], TAKEN.get(table), rows);
            }
            TAKEN.put(table, rows);
        }
    }

    /** Forgets what is known of the tables (after the code's own DDL). */
    public static synchronized void forgetColumns() {
        COLUMNS.clear();
        ENTITY_OF.clear();
    }

    private static synchronized Map<String, Object[]> columns(String table) {
        return COLUMNS.computeIfAbsent(table, DB::columnTypes);
    }

    /** Per described type: its table's columns and its properties (10000 * columns + properties) when last described. */
    private static final Map<DynamicObjectType, Integer> DESCRIBED = new java.util.WeakHashMap<>();

    /**
     * Gives an entity type the fields its table shows, as the platform's metadata has them: the type and each field
     * its table or column as alias (a field without a column none), a column f, a reference and id a reference (a
     * base data field) with its id (field_id); an entry kept in a table of its own likewise, an entry kept in the
     * store only no alias, the rows of a multi-select field their link table (made if there is none).
     */
    public static void describe(DynamicObjectType type, String prefix, String table) {
        Map<String, Object[]> cols = columns(table);
        boolean known;
        synchronized (DESCRIBED) {
            known = Integer.valueOf(cols.size() * 10000 + type.getProperties().size()).equals(DESCRIBED.get(type));
            DESCRIBED.put(type, cols.size() * 10000 + type.getProperties().size()); // a reference to itself finds it known
        }
        String entity = type.getName().toLowerCase(Locale.ENGLISH);
        if (!known && prefix.equals(entity) && entity.startsWith("bcm_") && !(type.getProperty("model") instanceof IComplexProperty)
                && !entity.equals(EntityStore.refTarget(type, "model"))) {
            // an entity of the application is kept per model (*.model in the registry), also before its table has the column
            kd.bos.entity.property.BasedataProp model = new kd.bos.entity.property.BasedataProp();
            model.setName("model");
            model.setBaseEntityId(EntityStore.refTarget(type, "model"));
            type.addProperty(model);
        }
        if (!known && !cols.isEmpty()) {
            type.setAlias(table);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
                ((DynamicProperty) p).setAlias("");
            }
            ((DynamicProperty) type.getPrimaryKey()).setAlias(keyColumn(table));
            for (String column : cols.keySet()) {
                String field = fieldOf(prefix, type, null, column);
                DynamicProperty p = type.getProperty(field);
                String target = EntityStore.refTarget(type, field);
                if (column.equals(keyColumn(table)) || "fid".equals(column) || p instanceof DynamicCollectionProperty) {
                    continue;
                } else if (column.equals("f" + field + "id") && target != null && !field.endsWith("_id")) {
                    if (!(p instanceof kd.bos.entity.property.BasedataProp)) {
                        kd.bos.entity.property.BasedataProp ref = new kd.bos.entity.property.BasedataProp();
                        ref.setName(field);
                        ref.setBaseEntityId(target);
                        type.addProperty(ref).setAlias("");
                    }
                    if (type.getProperty(field + "_id") == null) {
                        p = type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(field + "_id", Long.class, null));
                        // the reference follows its id, as the platform registers them: a loop that sets the fields by
                        // name in their order sets the reference last
                        type.addProperty(type.getProperty(field));
                    } else {
                        p = type.getProperty(field + "_id");
                    }
                } else if (p == null) {
                    p = type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(field, javaType(cols.get(column)), null));
                }
                p.setAlias(column);
            }
        }
        for (String[] entry : !known && prefix.equals(entity) ? entriesOf(entity) : new ArrayList<String[]>()) {
            type.ensureCollectionProperty(entry[0]);
        }
        synchronized (DESCRIBED) {
            DESCRIBED.put(type, cols.size() * 10000 + type.getProperties().size());
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            // a multi-select field a page adds to its entity with no row type (kept on no table) has no link table
            if (p instanceof DynamicCollectionProperty && prefix.equals(entity)
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
                DynamicObjectType rows = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String entryTable = entryTable(entity, p.getName().toLowerCase(Locale.ENGLISH));
                if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                    rows.setAlias(linkTable(entity, p.getName().toLowerCase(Locale.ENGLISH)));
                } else if (entryTable == null) {
                    rows.setAlias("");
                } else {
                    describe(rows, entity + "." + p.getName().toLowerCase(Locale.ENGLISH), entryTable);
                }
            }
        }
    }

    /** The link table of a multi-select field (made if there is none). */
    static String linkTable(String entity, String field) {
        String link = tableOf(entity) + "_" + field;
        if (columns(link).isEmpty()) {
            DB.storeDdl("create table if not exists " + link + " (fpkid bigint not null primary key, fid bigint, fbasedataid bigint)");
            forgetColumns();
        }
        return link;
    }

    // ---------------------------------------------------------------- entity -> row

    /** Whether a field holds a reference (its column is f, its name and id); ids are longs, other values stay plain. */
    private static boolean isRef(DynamicObjectType type, String field, Object value) {
        if (value instanceof DynamicObject || type.getProperty(field) instanceof IComplexProperty) {
            return true;
        }
        return (value == null || value instanceof Long) && EntityStore.refTarget(type, field) != null;
    }

    /** The column of a field: the one the file names, the one the table has, else as the field and its value are. */
    private static String column(String prefix, Map<String, Object[]> cols, DynamicObjectType type, String field, Object v) {
        String named = names().getProperty(prefix + "." + field);
        if (named != null && named.trim().startsWith("f")) {
            return named.trim().toLowerCase(Locale.ENGLISH);
        }
        if (!(v instanceof DynamicObject) && cols.containsKey("f" + field)) {
            return "f" + field;
        }
        return isRef(type, field, v) ? "f" + field + "id" : "f" + field;
    }

    /** The row of an entity's header or entry row: column -> value, in the order of its fields, the key first. */
    static Map<String, Object> image(String prefix, DynamicObject obj, Map<String, Object[]> cols, String keyColumn) {
        Map<String, Object> row = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        String pkName = type.getPrimaryKeyName().toLowerCase(Locale.ENGLISH);
        row.put(keyColumn, obj.getPkValue());
        for (Map.Entry<String, Object> e : obj.getValueMap().entrySet()) {
            String field = e.getKey();
            Object v = e.getValue();
            if (field.equals(pkName) || !FIELD.matcher(field).matches() || v instanceof DynamicObjectCollection) {
                continue;
            }
            String column = column(prefix, cols, type, field, v);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            } else if (v instanceof Number && type.getProperty(field) != null && type.getProperty(field).getPropertyType() == Long.class) {
                v = ((Number) v).longValue(); // a long field's column is typed from the field, whatever number it was set with
            }
            if (!row.containsKey(column)) {
                row.put(column, v);
            }
        }
        return row;
    }

    /** The kind of value a column of that type holds. */
    private static Class<?> javaType(Object[] column) {
        String type = (String) column[0];
        if (type.contains("bigint")) {
            return Long.class;
        }
        if (type.contains("int")) {
            return Integer.class;
        }
        if (type.contains("bool")) {
            return Boolean.class;
        }
        if (isNumeric(type)) {
            return BigDecimal.class;
        }
        return type.contains("time") || type.equals("date") ? Date.class : String.class;
    }

    private static String sqlType(Object v) {
        if (v instanceof Boolean) {
            return "char(1)";
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return "int";
        }
        if (v instanceof Long) {
            return "bigint";
        }
        if (v instanceof Number) {
            return "decfloat";
        }
        if (v instanceof Date) {
            return "timestamp";
        }
        return "varchar";
    }

    private static boolean isNumeric(String type) {
        return type.contains("int") || type.contains("dec") || type.contains("numeric") || type.contains("double")
                || type.contains("real") || type.contains("float");
    }

    /** A value as the column's type takes it; null where it does not fit. */
    private static Object toColumn(Object v, Object[] column) {
        String type = (String) column[0];
        int size = (Integer) column[1];
        if (v == null) {
            return null;
        }
        if (v instanceof Character || v instanceof Enum) {
            v = v.toString();
        }
        if (type.contains("bool")) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (isNumeric(type)) {
            if (v instanceof Boolean) {
                return (Boolean) v ? 1 : 0;
            }
            if (v instanceof java.util.concurrent.atomic.AtomicInteger || v instanceof java.util.concurrent.atomic.AtomicLong) {
                return ((Number) v).longValue(); // a counter holding a number writes the number it holds
            }
            if (v instanceof Number) {
                return v;
            }
            String s = v.toString().trim();
            return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
        }
        if (type.contains("time") || type.equals("date")) {
            if (v instanceof Date) {
                return new Timestamp(((Date) v).getTime());
            }
            try {
                return Timestamp.valueOf(v.toString().trim());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        String s;
        if (v instanceof Boolean) {
            s = (Boolean) v ? "1" : "0";
        } else if (v instanceof BigDecimal) {
            s = ((BigDecimal) v).toPlainString();
        } else if (v instanceof Date) {
            s = new Timestamp(((Date) v).getTime()).toString();
        } else {
            s = v.toString();
        }
        return size > 0 && s.length() > size ? s.substring(0, size) : s;
    }

    /** Makes a table (keyed by its key column) if there is none; its columns. */
    private static Map<String, Object[]> table(String table, String keyColumn, Object key) {
        Map<String, Object[]> cols = columns(table);
        if (cols.isEmpty()) {
            DB.storeDdl("create table if not exists " + table + " (" + keyColumn + " " + sqlType(key) + " not null primary key"
                    + ("fid".equals(keyColumn) ? "" : ", fid bigint") + ")");
            forgetColumns();
            cols = columns(table);
        }
        return cols;
    }

    /** Adds the columns that a row has values for and the table lacks; the columns. */
    private static Map<String, Object[]> addColumns(String table, Map<String, Object> row) {
        Map<String, Object[]> cols = columns(table);
        boolean added = false;
        for (Map.Entry<String, Object> c : row.entrySet()) {
            if (!cols.containsKey(c.getKey()) && c.getValue() != null) {
                String type = c.getKey().endsWith("id") && "int".equals(sqlType(c.getValue())) ? "bigint" : sqlType(c.getValue()); // a reference's column holds ids
                DB.storeDdl("alter table " + table + " add column if not exists " + c.getKey() + " " + type);
                added = true;
            }
        }
        if (added) {
            COLUMNS.remove(table);
            cols = columns(table);
        }
        return cols;
    }

    /** Updates the row of the key, or inserts it; false if the key does not fit the table. */
    private static boolean put(String table, String keyColumn, Map<String, Object> row) {
        Map<String, Object[]> cols = addColumns(table, row);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Object key = toColumn(row.get(keyColumn), cols.get(keyColumn));
        if (key == null) {
            return false;
        }
        for (Map.Entry<String, Object> c : row.entrySet()) {
            if (!keyColumn.equals(c.getKey()) && cols.containsKey(c.getKey())) {
                names.add(c.getKey());
                values.add(toColumn(c.getValue(), cols.get(c.getKey())));
            }
        }
        StringBuilder update = new StringBuilder("update ").append(table).append(" set ").append(keyColumn).append(" = ").append(keyColumn);
        for (String n : names) {
            update.append(", ").append(n).append(" = ?");
        }
        values.add(key);
        if (DB.storeUpdate(update.append(" where ").append(keyColumn).append(" = ?").toString(), values.toArray()) == 0) {
            StringBuilder insert = new StringBuilder("insert into ").append(table).append(" (").append(keyColumn);
            StringBuilder marks = new StringBuilder("?");
            for (String n : names) {
                insert.append(", ").append(n);
                marks.append(", ?");
            }
            values.add(0, values.remove(values.size() - 1));
            DB.storeUpdate(insert.append(") values (").append(marks).append(')').toString(), values.toArray());
        }
        if (TAKEN.containsKey(table)) {
            TAKEN.get(table).putAll(DB.rows(table, keyColumn, key));
        }
        return true;
    }

    /** Writes a saved entity into its table and its named entries into theirs, making tables or columns first. */
    static void write(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName().toLowerCase(Locale.ENGLISH);
        if (!FIELD.matcher(entity).matches()) {
            return;
        }
        String table = tableOf(entity);
        Map<String, Object[]> cols = table(table, "fid", obj.getPkValue());
        if (!table.equals(tableOfEntity(table, entity)) || !put(table, "fid", image(entity, obj, cols, "fid"))) {
            return;
        }
        Object parentKey = toColumn(obj.getPkValue(), columns(table).get("fid"));
        for (Map.Entry<String, Object> field : new ArrayList<>(obj.getValueMap().entrySet())) {
            if (field.getValue() instanceof MulBasedataDynamicObjectCollection && FIELD.matcher(field.getKey()).matches()) {
                String link = linkTable(entity, field.getKey());
                DB.storeUpdate("delete from " + link + " where fid = ?", new Object[]{parentKey});
                for (DynamicObject r : (DynamicObjectCollection) field.getValue()) {
                    Object picked = r.get("fbasedataid");
                    DB.storeUpdate("insert into " + link + " (fpkid, fid, fbasedataid) values (?, ?, ?)", new Object[]{r.get("pkid"),
                            parentKey, picked instanceof DynamicObject ? ((DynamicObject) picked).getPkValue() : picked});
                }
            }
        }
        for (String[] entry : entriesOf(entity)) {
            Object rows = obj.getValueMap().get(entry[0]);
            if (!(rows instanceof DynamicObjectCollection) || rows instanceof MulBasedataDynamicObjectCollection) {
                continue;
            }
            String entryTable = entry[1];
            int seq = 1;
            for (DynamicObject r : (DynamicObjectCollection) rows) {
                Map<String, Object[]> entryCols = table(entryTable, "fentryid", r.getPkValue());
                if (seq == 1) {
                    DB.storeUpdate("delete from " + entryTable + " where fid = ?", new Object[]{parentKey});
                }
                Map<String, Object> row = image(entity + "." + entry[0], r, entryCols, "fentryid");
                row.put("fid", parentKey);
                row.putIfAbsent("fseq", seq++);
                put(entryTable, "fentryid", row);
            }
            if (seq == 1 && !columns(entryTable).isEmpty()) {
                DB.storeUpdate("delete from " + entryTable + " where fid = ?", new Object[]{parentKey});
            }
            TAKEN.remove(entryTable);
        }
    }

    /** The table as the entity's table if it is keyed by fid, else null (the entity keeps no row). */
    private static String tableOfEntity(String table, String entity) {
        String owner = entityOf(table);
        if (owner == null) {
            return null;
        }
        if (!owner.equals(entity)) {
            ENTITY_OF.put(table, entity);
        }
        return table;
    }

    /** Deletes the rows of deleted entities. */
    static void remove(String entity, List<Object> pks) {
        String table = tableOf(entity);
        if (pks.isEmpty() || columns(table).isEmpty() || tableOfEntity(table, entity) == null) {
            return;
        }
        for (Object pk : pks) {
            Object fid = toColumn(pk, columns(table).get("fid"));
            DB.storeUpdate("delete from " + table + " where fid = ?", new Object[]{fid});
            if (TAKEN.containsKey(table)) {
                TAKEN.get(table).remove(fid);
            }
            for (String[] entry : entriesAndLinksOf(entity)) {
                if (!columns(entry[1]).isEmpty()) {
                    DB.storeUpdate("delete from " + entry[1] + " where fid = ?", new Object[]{fid});
                    TAKEN.remove(entry[1]);
                }
            }
        }
    }

    /** Makes the tables of the entities hold what the store holds (after the store was put back). */
    static void rewrite(Map<String, ? extends Map<Object, DynamicObject>> tables) {
        List<String> entities = new ArrayList<>();
        TAKEN.clear();
        WRITTEN.clear();
        synchronized (EntityTables.class) {
            List<String> cleared = new ArrayList<>();
            for (Map.Entry<String, String> t : new ArrayList<>(ENTITY_OF.entrySet())) { // a link table made on the way forgets them
                if (!t.getValue().isEmpty()) {
                    cleared.add(t.getKey());
                    for (String[] entry : entriesAndLinksOf(t.getValue())) {
                        cleared.add(entry[1]);
                    }
                }
            }
            for (String t : cleared) {
                if (!columns(t).isEmpty()) {
                    DB.storeUpdate("delete from " + t, null);
                }
            }
            entities.addAll(tables.keySet());
        }
        for (String entity : entities) {
            for (DynamicObject obj : tables.get(entity).values()) {
                write(obj);
            }
        }
    }

    // ---------------------------------------------------------------- row -> entity

    /** The field that a column of an entity's (or entry's) table holds. */
    static String fieldOf(String prefix, DynamicObjectType type, DynamicObject stored, String column) {
        for (String key : names().stringPropertyNames()) {
            String k = key.toLowerCase(Locale.ENGLISH);
            if (k.startsWith(prefix + ".") && k.indexOf('.', prefix.length() + 1) < 0
                    && column.equalsIgnoreCase(names().getProperty(key).trim())) {
                return k.substring(prefix.length() + 1);
            }
        }
        String f = column.substring(1);
        if (stored != null && stored.getValueMap().containsKey(f) || type.getProperty(f) != null) {
            return f;
        }
        if (f.endsWith("id") && f.length() > 2) {
            String base = f.substring(0, f.length() - 2);
            if (stored != null && stored.getValueMap().get(base) instanceof DynamicObject || isRef(type, base, null)) {
                return base;
            }
        }
        return f;
    }

    /** A column's value as the field keeps it: of the kind the field already holds. */
    static Object toField(DynamicObjectType type, String field, String column, Object old, Object v) {
        if (v instanceof String && old != null && !(old instanceof String)) {
            v = ((String) v).trim();
        }
        if (old instanceof DynamicObject || old == null && column.equals("f" + field + "id")) {
            if (v == null || v instanceof Number && ((Number) v).longValue() == 0L) {
                return null;
            }
            String targetName = old instanceof DynamicObject ? null : EntityStore.refTarget(type, field);
            if (!(old instanceof DynamicObject) && targetName == null) {
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            }
            DynamicObjectType target = old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType()
                    : EntityMetadataCache.getDataEntityType(targetName);
            DynamicObject stub = new DynamicObject(target);
            stub.getValueMap().clear();
            stub.getValueMap().put(target.getPrimaryKeyName().toLowerCase(Locale.ENGLISH), v instanceof Number ? ((Number) v).longValue() : v);
            stub.setRefStub(true);
            return stub;
        }
        if (v == null) {
            return null;
        }
        if (old instanceof Boolean) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (old instanceof LocaleString) {
            LocaleString l = new LocaleString();
            l.putAll((LocaleString) old);
            l.setLocaleValue(v.toString());
            return l;
        }
        if (old instanceof Long && v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (old instanceof Integer && v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (old instanceof BigDecimal && v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (old instanceof String && !(v instanceof String)) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (old instanceof Date && !(old instanceof Timestamp) && v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }
}
