// Stand-in for the host platform: hands out one entity type per entity number. Types start with the
// fields declared in entity/metadata.properties (base data, multi-select, combo, check box, defaults) and those its table's columns show
// (kd.bos.orm.EntityTables.describe), and gain properties as the code sets them.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.EntityStore;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private EntityMetadataCache() {
    }

    /** Under the entity store's lock, which the store's queries hold when they ask for a type (one lock, so no two threads wait on each other). */
    public static MainEntityType getDataEntityType(String entityNumber) {
        synchronized (EntityStore.class) {
            return type(entityNumber);
        }
    }

    private static MainEntityType type(String entityNumber) {
        String key = entityNumber == null ? "" : entityNumber.toLowerCase();
        MainEntityType t = TYPES.get(key);
        if (t == null) {
            Properties md = EntityStore.metadata();
            String kind = md.getProperty(key + ".kind", "");
            if ("bill".equals(kind)) {
                t = new BillEntityType(entityNumber);
            } else if ("basedata".equals(kind)) {
                t = new BasedataEntityType(entityNumber);
            } else {
                t = new MainEntityType(entityNumber);
            }
            t.setAppId(md.getProperty(key + ".app"));
            t.getPrimaryKey();
            TYPES.put(key, t);
            for (String name : md.stringPropertyNames()) {
                if (name.startsWith(key + ".") && !name.endsWith(".kind") && !name.endsWith(".app") && !name.endsWith(".controller") && !name.endsWith(".longnumberdlm") && !name.endsWith(".numberprop") && !name.endsWith(".entryfields")
                        && !"none".equals(md.getProperty(name).trim())) {
                    String field = name.substring(key.length() + 1);
                    String target = md.getProperty(name).trim();
                    if ("fields".equals(field)) {
                        // <entity>.fields=<field>:<type>,...: fields as the code's values make them (String, Integer, Boolean, Date,
                        // Timestamp: empty at first), or references (<field>:<entity>, $self the entity itself)
                        for (String declared : target.split(",")) {
                            String[] nameKind = declared.trim().split(":");
                            if (!Character.isUpperCase(nameKind[1].charAt(0))) {
                                BasedataProp p = new BasedataProp();
                                p.setName(nameKind[0]);
                                p.setBaseEntityId("$self".equals(nameKind[1]) ? key : nameKind[1]);
                                t.addProperty(p);
                                continue;
                            }
                            Class<?> valueClass = "Integer".equals(nameKind[1]) ? Integer.class : "Boolean".equals(nameKind[1]) ? Boolean.class
                                    : "Date".equals(nameKind[1]) ? java.util.Date.class
                                    : "Timestamp".equals(nameKind[1]) ? java.sql.Timestamp.class : String.class;
                            t.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(nameKind[0], valueClass, null));
                        }
                        continue;
                    }
                    if (field.endsWith(".columns")) {
                        // <entity>.<entry>.columns=a,b:value,...: the entry's columns in their declared order (read by position)
                        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows = t.ensureCollectionProperty(
                                field.substring(0, field.length() - 8)).getDynamicCollectionItemPropertyType();
                        for (String column : target.split(",")) {
                            String[] nameValue = column.trim().split(":", 2); // name:value, a column a new row starts with the value of
                            String value = nameValue.length > 1 ? nameValue[1] : null; // true/false: a check box
                            if ("decimal".equals(value)) {
                                // name:decimal, a decimal column: it holds a BigDecimal (set with a whole number too), 0 at first
                                rows.addProperty(new kd.bos.entity.property.DecimalProp(nameValue[0]));
                                continue;
                            }
                            if ("boolean".equals(value)) {
                                // name:boolean, a check box column: set with 1 or 0, it holds true or false, false at first
                                rows.addProperty(new kd.bos.entity.property.BooleanProp(nameValue[0]));
                                continue;
                            }
                            if ("".equals(value)) {
                                // name: (empty), a text column: it starts empty and, emptied, reads the empty text again
                                kd.bos.entity.property.TextProp text = new kd.bos.entity.property.TextProp();
                                text.setName(nameValue[0]);
                                rows.addProperty(text);
                                continue;
                            }
                            rows.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(nameValue[0], Object.class,
                                    "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value));
                        }
                        continue;
                    } else if (field.indexOf('.') >= 0) {
                        if (target.startsWith("mul:") && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=mul:<target>: a multi-select reference of the entry's rows
                            String entry = field.substring(0, field.indexOf('.'));
                            t.ensureCollectionProperty(entry).getDynamicCollectionItemPropertyType().addProperty(
                                    mulBasedata(field.substring(entry.length() + 1), target.substring(4).trim()));
                        } else if (target.startsWith("text:") && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=text:<n>: a text field of the entry's rows
                            kd.bos.entity.property.TextProp p = new kd.bos.entity.property.TextProp();
                            p.setName(field.substring(field.indexOf('.') + 1));
                            p.setMaxLenth(Integer.parseInt(target.substring(5).trim()));
                            t.ensureCollectionProperty(field.substring(0, field.indexOf('.'))).getDynamicCollectionItemPropertyType().addProperty(p);
                        } else if ("boolean".equals(target) && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=boolean: a check box of the entry's rows (set with 1 or 0, it holds true or false)
                            t.ensureCollectionProperty(field.substring(0, field.indexOf('.'))).getDynamicCollectionItemPropertyType()
                                    .addProperty(new kd.bos.entity.property.BooleanProp(field.substring(field.indexOf('.') + 1)));
                        } else if (target.matches("integer(:-?\\d+)?") && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=integer[:<n>]: an integer field of the entry's rows, 0 (or n) at first
                            kd.bos.entity.property.IntegerProp p = new kd.bos.entity.property.IntegerProp(field.substring(field.indexOf('.') + 1));
                            if (target.indexOf(':') > 0) {
                                p.setDefValue(Integer.valueOf(target.substring(target.indexOf(':') + 1)));
                            }
                            t.ensureCollectionProperty(field.substring(0, field.indexOf('.'))).getDynamicCollectionItemPropertyType().addProperty(p);
                        } else if ("multilang".equals(target) && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=multilang: a multi-language text field of the entry's rows (OrmLocaleValue)
                            kd.bos.entity.property.MuliLangTextProp p = new kd.bos.entity.property.MuliLangTextProp();
                            p.setName(field.substring(field.indexOf('.') + 1));
                            t.ensureCollectionProperty(field.substring(0, field.indexOf('.'))).getDynamicCollectionItemPropertyType().addProperty(p);
                        } else if (target.matches("decimal(:-?\\d+:-?\\d+)?") && field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=decimal[:<min>:<max>]: a decimal field of the entry's rows, 0 at first
                            kd.bos.entity.property.DecimalProp p = new kd.bos.entity.property.DecimalProp();
                            p.setName(field.substring(field.indexOf('.') + 1));
                            if (target.indexOf(':') > 0) {
                                p.setMin(new java.math.BigDecimal(target.split(":")[1]));
                                p.setMax(new java.math.BigDecimal(target.split(":")[2]));
                            }
                            t.ensureCollectionProperty(field.substring(0, field.indexOf('.'))).getDynamicCollectionItemPropertyType().addProperty(p);
                        } else if (field.split("\\.").length == 3) {
                            // <entity>.<entry>.<subentry>.<field>=<target>: a base data reference of the rows of an entry under the entry's rows
                            // (=long: a long integer field of theirs, an id it keeps)
                            String[] path = field.split("\\.");
                            BasedataProp p = new BasedataProp();
                            p.setName(path[2]);
                            p.setBaseEntityId(target);
                            t.ensureCollectionProperty(path[0]).getDynamicCollectionItemPropertyType().ensureCollectionProperty(path[1])
                                    .getDynamicCollectionItemPropertyType().addProperty("long".equals(target) ? new kd.bos.entity.property.LongProp(path[2]) : p);
                        } else if (field.indexOf('.') == field.lastIndexOf('.')) {
                            // <entity>.<entry>.<field>=<target>: a base data reference of the entry's rows
                            String entry = field.substring(0, field.indexOf('.'));
                            // itemclass:<type field>: a reference whose entity the row's type field names
                            BasedataProp p = target.startsWith("itemclass:") ? new kd.bos.entity.property.ItemClassProp() : new BasedataProp();
                            p.setName(field.substring(entry.length() + 1));
                            if (p instanceof kd.bos.entity.property.ItemClassProp) {
                                ((kd.bos.entity.property.ItemClassProp) p).setTypePropName(target.substring(10).trim());
                            } else {
                                p.setBaseEntityId(target);
                            }
                            t.ensureCollectionProperty(entry).getDynamicCollectionItemPropertyType().addProperty(p);
                        }
                        continue;
                    }
                    if ("dbignore".equals(target)) {
                        // an entry the page shows and its entity does not keep (isDbIgnore): a save stores none of its rows
                        t.ensureCollectionProperty(field).setDbIgnore(true);
                    } else if (target.startsWith("default:")) {
                        // a plain field with the value a new object of the entity starts with
                        String value = target.substring(8).trim(); // true/false: a check box
                        t.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(field, String.class,
                                "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value));
                    } else if ("boolean".equals(target)) {
                        // a check box: it holds true or false (set with 1 or 0 too), false at first
                        t.addProperty(new kd.bos.entity.property.BooleanProp(field));
                    } else if ("integer".equals(target)) {
                        // an integer field, 0 at first
                        t.addProperty(new kd.bos.entity.property.IntegerProp(field));
                    } else if ("decimal".equals(target)) {
                        // a decimal field: it holds a BigDecimal (set with a whole number too), 0 at first
                        t.addProperty(new kd.bos.entity.property.DecimalProp(field));
                    } else if ("date".equals(target)) {
                        // a date field, empty at first
                        t.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(field, java.util.Date.class, null));
                    } else if ("long".equals(target)) {
                        // a long integer field (an id it keeps), 0 at first
                        t.addProperty(new kd.bos.entity.property.LongProp(field));
                    } else if (target.matches("multilang(:\\d+)?")) {
                        // a multi-language text field (MuliLangTextProp): it holds its text per language (OrmLocaleValue); multilang:<n>, of at most n characters
                        kd.bos.entity.property.MuliLangTextProp p = new kd.bos.entity.property.MuliLangTextProp();
                        p.setName(field);
                        if (target.indexOf(':') > 0) {
                            p.setMaxLenth(Integer.parseInt(target.substring(10)));
                        }
                        t.addProperty(p);
                    } else if (target.startsWith("text:")) {
                        // a text field of at most that many characters
                        kd.bos.entity.property.TextProp p = new kd.bos.entity.property.TextProp();
                        p.setName(field);
                        p.setMaxLenth(Integer.parseInt(target.substring(5).trim()));
                        t.addProperty(p);
                    } else if ("combo".equals(target) || target.startsWith("combo:")) {
                        // a combo field: it holds the value of the item chosen (combo:<value>[=<caption>],...: its items, as its layout lists them)
                        kd.bos.entity.property.ComboProp p = new kd.bos.entity.property.ComboProp();
                        p.setName(field);
                        for (String item : target.startsWith("combo:") ? target.substring(6).split(",") : new String[0]) {
                            String value = item.split("=")[0].trim();
                            p.getComboItems().add(new kd.bos.entity.ValueMapItem("", value, new kd.bos.dataentity.entity.LocaleString(item.substring(item.indexOf('=') + 1).trim())));
                        }
                        t.addProperty(p);
                    } else if (target.startsWith("itemclasstype:")) {
                        // the type field of an item-class field: a combo of the entities (itemclasstype:<entity>,...) it may point to
                        kd.bos.entity.property.ItemClassTypeProp p = new kd.bos.entity.property.ItemClassTypeProp();
                        p.setName(field);
                        for (String item : target.substring(14).split(",")) {
                            p.getComboItems().add(new kd.bos.entity.ValueMapItem("", item.trim(), new kd.bos.dataentity.entity.LocaleString(item.trim())));
                        }
                        t.addProperty(p);
                    } else if (target.startsWith("mul:")) {
                        t.addProperty(mulBasedata(field, target.substring(4).trim()));
                    } else if (target.startsWith("itemclass:")) {
                        // itemclass:<type field>: a reference whose entity the type field names
                        kd.bos.entity.property.ItemClassProp p = new kd.bos.entity.property.ItemClassProp();
                        p.setName(field);
                        p.setTypePropName(target.substring(10).trim());
                        t.addProperty(p);
                    } else {
                        BasedataProp p = new BasedataProp();
                        p.setName(field);
                        p.setBaseEntityId(target);
                        t.addProperty(p);
                    }
                }
            }
            for (String field : new String[] {"number", "name"}) {
                if (t.getProperty(field) == null && !"none".equals(md.getProperty(key + "." + field, "").trim())) {
                    // a number or name the registry does not declare is a text field, as on the platform: untouched it reads "";
                    // <entity>.number=none (or name) declares an entity without the field
                    kd.bos.entity.property.TextProp p = new kd.bos.entity.property.TextProp();
                    p.setName(field);
                    t.addProperty(p);
                }
            }
        }
        if (key.matches("[a-z][a-z0-9_]*")) {
            kd.bos.orm.EntityTables.describe(t, key, kd.bos.orm.EntityTables.tableOf(key));
        }
        return t;
    }

    /** A multi-select reference: rows, each its own id pkid first, whose fbasedataid points to the target entity. */
    private static MulBasedataProp mulBasedata(String field, String target) {
        EntryType rows = new EntryType();
        rows.setName(field);
        rows.setPrimaryKeyName("pkid");
        rows.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("pkid", Long.class, 0L)); // 0 until the row is stored, as on the platform
        rows.getPrimaryKey();
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(target);
        rows.addProperty(ref);
        MulBasedataProp p = new MulBasedataProp();
        p.setName(field);
        p.setBaseEntityId(target);
        p.setItemType(rows);
        return p;
    }

    public static Operations getDataEntityOperations(String entityNumber) {
        return new Operations(entityNumber);
    }

    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return new PermissionControlType(getDataEntityType(entityNumber).getAppId());
    }
}
