/*
 * Loads an extended data model and its child rows, and keeps them in three lists. The id
 * constructors run load, which queries the header, the field rows and the dimension rows (both
 * ordered by sequence) and passes them to initData. initData copies header values into the
 * inherited key store and builds DimFieldEntry and ExtFieldEntry objects. rebuildFieldEntry then
 * merges both kinds into the combined fieldEntry list, sorted by sequence. addField,
 * removeFieldByIndexes and updateFieldByIndex change only the combined list, and leave the
 * dimension and extended field lists as they were loaded.
 */
package kd.fi.bcm.business.extdata.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * An extended data model (entity bcm_extendsmodel) with its dimensions (bcm_extmodeldim) and its
 * extended fields (bcm_extmodelfield). The editor works on the combined field list (getFieldEntry),
 * the readers on the dimension and extended field lists.
 */
public class ExtendsModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY = "bcm_extendsmodel";

    /**
     * Dimension rows in query order (by sequence). initData clears this list in place, so a list
     * passed to the setter is emptied too.
     */
    private List<DimFieldEntry> dimFieldEntry = new ArrayList<>();

    private List<ExtFieldEntry> extFieldEntry = new ArrayList<>();

    /**
     * Combined list that the editor methods change in place. initData clears it and refills it
     * through rebuildFieldEntry.
     */
    private List<FieldEntry> fieldEntry = new ArrayList<>();

    public ExtendsModel() {
        // Each constructor ends up here, so every instance carries the entity number
        // bcm_extendsmodel.
        setDataEntityNumber(ENTITY);
    }

    /** The stored model with the given id (with its dimensions and fields). */
    public ExtendsModel(long id) {
        this();
        // If no stored row has this id, only the id is set and all three lists stay empty.
        load(id);
    }

    public ExtendsModel(Long id) {
        // A null id is looked up as 0.
        this(id == null ? 0L : id.longValue());
    }

    /** The stored model with the given id. */
    public ExtendsModel getExtendsModel(Long id) {
        // Builds and loads a separate instance; the receiver is left unchanged.
        return new ExtendsModel(id);
    }

    private void load(long id) {
        // Set before the query, so an instance for a missing row still reports the requested id.
        setId(id);
        DynamicObject model = QueryServiceHelper.queryOne(ENTITY,
                "id,number,name,description,enable,model,extendsgroup,extendsgroup.number,extendsgroup.grouptype,"
                        + "creator,createtime,modifytime,isconvert",
                new QFilter[]{new QFilter("id", "=", id)});
        // A missing header row stops the load before any child rows are queried.
        if (model == null) {
            return;
        }
        // Field rows ordered by sequence. The extfield.* columns feed ExtField, and the row's own
        // id, sequence and flags feed ExtFieldEntry.
        List<DynamicObject> fields = new ArrayList<>(QueryServiceHelper.query("bcm_extmodelfield",
                "id,sequence,isnecessary,uniquecheck,extfield.id,extfield.number,extfield.name,extfield.datatype,"
                        + "extfield.fieldmapped,extfield.enumitem",
                new QFilter[]{new QFilter("extmodelid", "=", id)}, "sequence"));
        List<DynamicObject> dims = new ArrayList<>(QueryServiceHelper.query("bcm_extmodeldim",
                "id,sequence,isnecessary,uniquecheck,dimension.id,dimension.number,dimension.name,"
                        + "dimension.membermodel,dimension.shortnumber,dimension.fieldmapped",
                new QFilter[]{new QFilter("extmodelid", "=", id)}, "sequence"));
        // Fields come before dims here, matching initData's parameter order rather than the order
        // of the queries.
        initData(model, fields, dims);
    }

    /**
     * Fills the model from query rows of the model (id, number, name, ...), of its fields
     * (extfield.* and the row's sequence and checks) and of its dimensions (dimension.*).
     */
    public void initData(DynamicObject model, List<DynamicObject> fields, List<DynamicObject> dims) {
        // model must not be null; the id, number and name are read without any presence check.
        setId(model.getLong("id"));
        setNumber(model.getString("number"));
        setName(model.getString("name"));
        // Each optional column is copied only when the row's entity type declares it. This lets
        // the method accept rows queried with fewer columns.
        for (String key : Arrays.asList("description", "enable", "isconvert", "createtime", "modifytime")) {
            if (has(model, key)) {
                put(key, model.get(key));
            }
        }
        if (has(model, "model")) {
            // Stored under the key that getModelId reads. That getter returns null only while the
            // key has never been put.
            put("model", toLong(model.get("model")));
        }
        if (has(model, "creator")) {
            put("creator", toLong(model.get("creator")));
        }
        if (has(model, "extendsgroup")) {
            put("extendsgroup", toLong(model.get("extendsgroup")));
        }
        if (has(model, "extendsgroup.number")) {
            // Dotted query names are stored under flat keys. Note that the type uses the
            // camel-case key extendsGroupType.
            put("extendsgroupnumber", model.getString("extendsgroup.number"));
        }
        if (has(model, "extendsgroup.grouptype")) {
            put("extendsGroupType", model.getString("extendsgroup.grouptype"));
        }
        // Clearing first lets initData run again on the same instance without duplicating rows.
        dimFieldEntry.clear();
        extFieldEntry.clear();
        fieldEntry.clear();
        // A null dims or fields list leaves that list empty instead of failing.
        if (dims != null) {
            for (DynamicObject row : dims) {
                DimFieldEntry e = new DimFieldEntry();
                e.setId(row.getLong("id"));
                e.setSeq(row.getInt("sequence"));
                e.setIsNecessary(row.getBoolean("isnecessary"));
                e.setUniqueCheck(row.getBoolean("uniquecheck"));
                // Built inline rather than with toDimension, because these columns carry the
                // dimension. prefix and the mapped field must also be copied.
                Dimension dim = new Dimension();
                dim.setId(row.getLong("dimension.id"));
                dim.setNumber(row.getString("dimension.number"));
                dim.setName(row.getString("dimension.name"));
                // Fixed to bcm_dimension, whereas toDimension reads the entity number from the
                // row's own type.
                dim.setDataEntityNumber("bcm_dimension");
                if (has(row, "dimension.membermodel")) {
                    dim.setMemberEntityNumber(row.getString("dimension.membermodel"));
                }
                if (has(row, "dimension.shortnumber")) {
                    dim.setShortNumber(row.getString("dimension.shortnumber"));
                }
                if (has(row, "dimension.fieldmapped")) {
                    dim.setFieldmapped(row.getString("dimension.fieldmapped"));
                }
                e.setDimension(dim);
                dimFieldEntry.add(e);
            }
        }
        if (fields != null) {
            for (DynamicObject row : fields) {
                ExtFieldEntry e = new ExtFieldEntry();
                e.setId(row.getLong("id"));
                e.setSeq(row.getInt("sequence"));
                e.setIsNecessary(row.getBoolean("isnecessary"));
                e.setUniqueCheck(row.getBoolean("uniquecheck"));
                ExtField f = new ExtField(row.getLong("extfield.id"), row.getString("extfield.number"),
                        row.getString("extfield.name"));
                f.setDataType(row.getString("extfield.datatype"));
                if (has(row, "extfield.fieldmapped")) {
                    f.setMapped(row.getString("extfield.fieldmapped"));
                }
                // A zero reference is stored as null, marking a field that has no enum item.
                if (has(row, "extfield.enumitem")) {
                    long enumItem = toLong(row.get("extfield.enumitem"));
                    f.setEnumItemId(enumItem == 0L ? null : enumItem);
                }
                e.setExtField(f);
                extFieldEntry.add(e);
            }
        }
        // Runs after both child lists are filled, appending to the fieldEntry list that was
        // cleared above.
        rebuildFieldEntry();
    }

    /** The combined field list: dimensions (type 1) and extended fields (type 2) in their order. */
    private void rebuildFieldEntry() {
        // Dimensions are appended before extended fields. Because List.sort is stable, a dimension
        // stays ahead of an extended field with the same sequence.
        for (DimFieldEntry d : dimFieldEntry) {
            FieldEntry f = new FieldEntry();
            f.setId(d.getId());
            f.setFieldType(FIELD_TYPE_DIM);
            f.setSeq(d.getSeq());
            f.setIsNecessary(d.getIsNecessary());
            f.setUniqueCheck(d.getUniqueCheck());
            f.setDimension(d.getDimension());
            // A row with no dimension keeps a null number, so getFieldEntryByNumber never matches
            // it.
            if (d.getDimension() != null) {
                f.setNumber(d.getDimension().getNumber());
                f.setName(d.getDimension().getName());
            }
            fieldEntry.add(f);
        }
        for (ExtFieldEntry e : extFieldEntry) {
            FieldEntry f = new FieldEntry();
            f.setId(e.getId());
            f.setFieldType(FIELD_TYPE_EXT);
            f.setSeq(e.getSeq());
            f.setIsNecessary(e.getIsNecessary());
            f.setUniqueCheck(e.getUniqueCheck());
            f.setExtField(e.getExtField());
            if (e.getExtField() != null) {
                f.setNumber(e.getExtField().getNumber());
                f.setName(e.getExtField().getName());
            }
            fieldEntry.add(f);
        }
        // Example: dimensions with sequence 1 and 3 and fields with sequence 2 and 3 give dim1,
        // field2, dim3, field3. Rows from this method always have a sequence; nullsFirst covers
        // rows whose seq was never set.
        fieldEntry.sort(Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));
    }

    /** Field type of a dimension row of the combined field list. */
    public static final int FIELD_TYPE_DIM = 1;

    /** Field type of an extended field row of the combined field list. */
    public static final int FIELD_TYPE_EXT = 2;

    /**
     * Used by DimFieldEntry.setDimension. Member model and short number are copied only when the
     * row declares them, and no mapped field is set.
     */
    static Dimension toDimension(DynamicObject dy) {
        Dimension dim = new Dimension();
        dim.setId(dy.getLong("id"));
        dim.setNumber(dy.getString("number"));
        dim.setName(dy.getString("name"));
        dim.setDataEntityNumber(dy.getDataEntityType().getName());
        if (has(dy, "membermodel")) {
            dim.setMemberEntityNumber(dy.getString("membermodel"));
        }
        if (has(dy, "shortnumber")) {
            dim.setShortNumber(dy.getString("shortnumber"));
        }
        return dim;
    }

    private static boolean has(DynamicObject dy, String field) {
        // Checks whether the row's entity type declares the property, not whether its value is
        // present.
        return dy.getDataEntityType().getProperty(field) != null;
    }

    public List<DimFieldEntry> getDimFieldEntry() {
        return dimFieldEntry;
    }

    /**
     * Replaces the list object. A later initData call clears the supplied list and refills it.
     */
    public void setDimFieldEntry(List<DimFieldEntry> dimFieldEntry) {
        this.dimFieldEntry = dimFieldEntry;
    }

    public List<ExtFieldEntry> getExtFieldEntry() {
        return extFieldEntry;
    }

    public void setExtFieldEntry(List<ExtFieldEntry> extFieldEntry) {
        this.extFieldEntry = extFieldEntry;
    }

    public List<FieldEntry> getFieldEntry() {
        return fieldEntry;
    }

    public void setFieldEntry(List<FieldEntry> fieldEntry) {
        this.fieldEntry = fieldEntry;
    }

    /**
     * Appends at the end without sorting, so the list can leave sequence order.
     */
    public void addField(FieldEntry entry) {
        fieldEntry.add(entry);
    }

    /** Removes the rows at the given positions of the combined field list. */
    public void removeFieldByIndexes(int[] indexes) {
        // Works on a sorted clone, leaving the caller's array untouched. Removal goes from the
        // highest index down so that pending indexes do not shift. Example: {2,0} on [a,b,c,d]
        // removes c, then a, leaving [b,d]. Out-of-range indexes are skipped. A repeated index
        // such as {1,1} removes two different rows. A null array throws.
        int[] sorted = indexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < fieldEntry.size()) {
                fieldEntry.remove(sorted[i]);
            }
        }
    }

    public void updateFieldByIndex(int index, FieldEntry entry) {
        // Unlike removeFieldByIndexes, an index outside the list throws IndexOutOfBoundsException
        // instead of being skipped.
        fieldEntry.set(index, entry);
    }

    /** The row of the combined field list with the given number; null when there is none. */
    public FieldEntry getFieldEntryByNumber(String number) {
        // Returns the first match in list order. A null number always returns null.
        for (FieldEntry f : fieldEntry) {
            if (number != null && number.equals(f.getNumber())) {
                return f;
            }
        }
        return null;
    }

    public Long getModelId() {
        // Null when no model value was loaded or put.
        return containsKey("model") ? getLong("model") : null;
    }

    public String getDescription() {
        return getString("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    /** "1" enabled, "0" disabled. */
    public String getEnable() {
        return getString("enable");
    }

    public void setEnable(String enable) {
        put("enable", enable);
    }

    public Long getCreator() {
        return containsKey("creator") ? getLong("creator") : null;
    }

    public Date getCreatetime() {
        // Cast directly, so a non-Date value under this key throws ClassCastException.
        return (Date) get("createtime");
    }

    public void setModifytime(Date modifytime) {
        put("modifytime", modifytime);
    }

    public boolean getIsConvert() {
        return getBool("isconvert");
    }

    public void setIsConvert(boolean isConvert) {
        put("isconvert", isConvert);
    }

    public Long getExtendsGroup() {
        return containsKey("extendsgroup") ? getLong("extendsgroup") : null;
    }

    /**
     * Takes a primitive, so the group cannot be reset to absent through this setter.
     */
    public void setExtendsGroup(long extendsGroup) {
        put("extendsgroup", extendsGroup);
    }

    public String getExtendsGroupNumber() {
        return getString("extendsgroupnumber");
    }

    /** The kind of the model's business group ("3" for groups whose fields come from the group itself). */
    public String getExtendsGroupType() {
        return getString("extendsGroupType");
    }

    public void setExtendsGroupType(String extendsGroupType) {
        put("extendsGroupType", extendsGroupType);
    }
    /**
     * Never filled by initData; the key holds only what this setter puts.
     */
    public void setModifier(Long userId) {
        put("modifier", userId);
    }

}
