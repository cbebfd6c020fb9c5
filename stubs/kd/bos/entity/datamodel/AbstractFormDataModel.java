// Stand-in for the host platform: the data model of a form, backed by one DynamicObject with its entry collections.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private MainEntityType dataEntityType;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    /** Field key to the entry that holds it, learned from the rows the model writes. */
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, IDataEntityProperty> properties = new HashMap<>();
    private final Map<String, Object> contextVariables = new LinkedHashMap<>();
    private String focusEntry;
    /** The entry the user last worked in: a row of it made current (clicked, or added by the user). */
    private String workedEntry;
    private int initDepth;
    private boolean creating;
    private boolean dataChanged;
    private final List<String> changedFields = new ArrayList<>();

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    // ---------------------------------------------------------------- data entity

    @Override
    public void createNewData() {
        createNewData(null);
    }

    @Override
    public void createNewData(Object data) {
        if (data instanceof DynamicObject) {
            dataEntity = (DynamicObject) data;
        } else {
            dataEntity = new DynamicObject(getDynamicObjectType());
        }
        currentRows.clear();
        dataChanged = false;
    }

    private DynamicObjectType getDynamicObjectType() {
        MainEntityType type = getDataEntityType();
        if (type != null) {
            return type;
        }
        return new DynamicObjectType(entityId);
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (dataEntityType == null && entityId != null) {
            try {
                dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            } catch (RuntimeException e) {
                dataEntityType = null;
            }
        }
        return dataEntityType;
    }

    public void setDataEntityType(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return getDataEntity();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty prop = null;
        DynamicObjectType type = getDataEntity().getDynamicObjectType();
        if (type != null) {
            prop = type.getProperty(key);
            for (IDataEntityProperty p : type.getProperties()) {
                if (prop == null && p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) { // a field of an entry's rows
                    prop = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key);
                }
            }
        }
        if (prop == null) {
            prop = properties.get(key);
            if (prop == null) {
                prop = new DynamicSimpleProperty(key, Object.class, null);
                properties.put(key, prop);
            }
        }
        return prop;
    }

    // ---------------------------------------------------------------- values

    @Override
    public Object getValue(String key) {
        String entry = entryOfField.containsKey(key) ? entryOfField.get(key) : entryHolding(key);
        if (entry != null && getDataEntity().getDynamicObjectType().getProperty(key) == null && getEntryCurrentRowIndex(entry) >= 0) { // a header field reads the header, as on the platform
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        Object value = getDataEntity().get(key);
        if (value == null && key.equalsIgnoreCase(getDataEntity().getDynamicObjectType().getPrimaryKeyName())) {
            return 0L; // a new data's id reads 0 until it is saved
        }
        return value;
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        return getValue(key, row);
    }

    @Override
    public Object getValue(String key, int row) {
        if (row < 0 || isHeaderField(key)) {
            return getValue(key);
        }
        DynamicObject rowData = rowOf(key, row);
        return rowData == null ? null : rowData.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOfField.containsKey(key) ? entryOfField.get(key) : entryHolding(key);
        if (entry != null && getDataEntity().getDynamicObjectType().getProperty(key) == null && getEntryCurrentRowIndex(entry) >= 0) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        DynamicObject data = getDataEntity();
        Object old = data.get(key);
        if (value instanceof DynamicObjectCollection && data.getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            // set with another object's picks, or with the base data themselves (rows of a query), it picks the same base data in
            // rows of its own, as on the platform
            value = ((DynamicObjectCollection) value).stream()
                    .map(r -> r.getDynamicObjectType().getProperty("fbasedataid") != null ? r.get("fbasedataid") : r.get("id")).toArray();
        }
        if ((value == null || value instanceof Object[] || value instanceof Map && ((Map<?, ?>) value).isEmpty()) && data.getDynamicObjectType().getProperty(key) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            // a multi-select base data field set with the ids of its base data holds one row for each (with an empty map or null
            // none: its value stays the collection, now empty, as on the platform)
            kd.bos.dataentity.entity.DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
            old = new kd.bos.dataentity.entity.DynamicObjectCollection(rows.getDynamicObjectType(), data, rows); // the rows it held: a pick after clearing is a change
            rows.clear();
            for (Object id : value instanceof Object[] ? (Object[]) value : new Object[0]) {
                rows.addNew().set("fbasedataid", id);
            }
            changed(key, -1, data, old, rows);
            return;
        }
        value = dayOf(data, key, refId(data, key, value));
        if ((value instanceof Number || value instanceof Character) && data.getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.ComboProp) {
            value = String.valueOf(value); // a combo holds the value of its item as text, as on the platform
        }
        if (old instanceof Boolean && value instanceof Integer) {
            value = ((Integer) value) != 0; // a check box set with 1/0 holds true/false, as on the platform
        }
        data.set(key, value);
        // a base data field set by its id changes to the loaded object, as the platform reports it
        DynamicObject loaded = kd.bos.orm.EntityStore.resolveRef(data, key, value);
        changed(key, -1, data, old, loaded == null ? value : loaded);
    }

    /** A base data field set with its id as text holds the id (the platform loads the object by it). */
    private static Object refId(DynamicObject data, String key, Object value) {
        boolean id = value instanceof String && ((String) value).matches("\\d{1,18}");
        boolean ref = kd.bos.orm.EntityStore.refTarget(data.getDynamicObjectType(), key) != null;
        if (ref && Long.valueOf(0L).equals(value)) {
            return null; // id 0 is no base data: the field holds none, as on the platform
        }
        return id && ref ? (Object) Long.valueOf((String) value) : value;
    }

    /** A date field set with a day's text (2026-03-15) holds that day, as the client's date editor sends it. */
    private static Object dayOf(DynamicObject data, String key, Object value) {
        IDataEntityProperty prop = data.getDynamicObjectType().getProperty(key);
        Class<?> type = prop == null ? null : prop.getPropertyType();
        boolean day = value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}");
        return day && type != null && java.util.Date.class.isAssignableFrom(type) ? java.sql.Timestamp.valueOf(value + " 00:00:00") : value;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0 || isHeaderField(key)) { // a field of the header is set in the header whatever the row, as on the platform
            setValue(key, value);
            return;
        }
        DynamicObject rowData = rowOf(key, row);
        if (rowData == null) {
            // a value set on a row the entry does not have is an error of the caller, as on the platform: it is not dropped (the
            // entry named is the field's own, not one guessed from the page's last looked-at grid)
            String entry = entryOfField.containsKey(key) ? entryOfField.get(key) : entryHolding(key);
            throw new IndexOutOfBoundsException("setValue " + key + ": row " + row + " is not there"
                    + (entry == null ? " (no entry of the page holds the field)" : " (entry " + entry + " has " + rowsOf(entry).size() + " rows)"));
        }
        Object old = rowData.get(key);
        if (value instanceof Object[] && rowData.getDynamicObjectType().getProperty(key) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            // as in the header: a row's multi-select base data field set with the ids of its base data holds one row for each
            kd.bos.dataentity.entity.DynamicObjectCollection rows = rowData.getDynamicObjectCollection(key);
            old = new kd.bos.dataentity.entity.DynamicObjectCollection(rows.getDynamicObjectType(), rowData, rows);
            rows.clear();
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid", id);
            }
            changed(key, row, rowData, old, rows);
            return;
        }
        value = dayOf(rowData, key, refId(rowData, key, value));
        if ((value instanceof Long || value instanceof String && ((String) value).matches("-?\\d{1,9}"))
                && rowData.getDynamicObjectType().getProperty(key) instanceof kd.bos.entity.property.IntegerProp) {
            value = Integer.valueOf(value.toString()); // an integer field holds an Integer (set with a number or its text), as on the platform
        }
        rowData.set(key, value);
        // as in the header: a base data field of a row set by its id reports the loaded object
        DynamicObject loaded = kd.bos.orm.EntityStore.resolveRef(rowData, key, value);
        changed(key, row, rowData, old, loaded == null ? value : loaded);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    /** The row that holds a field of an entry; learns the entry when the field was not seen yet and the row is there. */
    private DynamicObject rowOf(String key, int row) {
        String entry = entryOfField.containsKey(key) ? entryOfField.get(key) : guessEntry(key);
        if (entry == null || row >= rowsOf(entry).size()) {
            return null;
        }
        entryOfField.put(key, entry);
        return getEntryEntity(entry).get(row);
    }

    /** Whether setValue finds the field's cell in the row: a field of the header, or one of an entry having the row. */
    public boolean hasCell(String key, int row) {
        return row < 0 || isHeaderField(key) || rowOf(key, row) != null;
    }

    /** The entry whose rows hold the field (null where the model finds none), learnt as of a cell clicked in an entry's row. */
    public String entryOf(String key) {
        String entry = entryOfField.containsKey(key) ? entryOfField.get(key) : guessEntry(key);
        if (entry != null) {
            entryOfField.put(key, entry);
        }
        return entry;
    }

    private String guessEntry(String key) {
        String holding = entryHolding(key);
        if (holding != null) {
            return holding;
        }
        List<String> entries = new ArrayList<>(currentRows.keySet());
        if (getDataEntity().getValueMap().get(key.toLowerCase()) != null || isDeclared(key)) {
            return null; // a field the header declares or holds a value of (no entry's rows hold it) is no entry's
        }
        if ("declared".equals(kd.bos.orm.EntityStore.metadata().getProperty(getDataEntity().getDynamicObjectType().getName().toLowerCase() + ".entryfields"))) {
            return null; // the page's data declares which entry holds each field of its rows: one none declares is no entry's
        }
        if (focusEntry != null) {
            return focusEntry;
        }
        return entries.size() == 1 ? entries.get(0) : null;
    }

    /** The entry whose rows have the field (a focused entry's first, then any of the page's), null where none has it. */
    private String entryHolding(String key) {
        for (String entry : currentRows.keySet()) {
            DynamicObjectCollection rows = rowsOf(entry);
            if (!rows.isEmpty() && rows.get(0).getDynamicObjectType() != null
                    && rows.get(0).getDynamicObjectType().getProperty(key) != null) {
                return entry;
            }
        }
        for (IDataEntityProperty p : getDataEntity().getDynamicObjectType().getProperties()) {
            // an entry of the page whose rows have the field, though none of them is focused yet (a stored bill just loaded)
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** A field the header declares (empty or not) or holds a value of (set or loaded there) and no entry's rows do. */
    private boolean isHeaderField(String key) {
        return (getDataEntity().getValueMap().get(key.toLowerCase()) != null || isDeclared(key)) && entryOf(key) == null;
    }

    /** A field the entity's registry declares in its header (entity/metadata: <entity>.<field>, or one of its <entity>.fields). */
    private boolean isDeclared(String key) {
        java.util.Properties registry = kd.bos.orm.EntityStore.metadata();
        String entity = getDataEntity().getDynamicObjectType().getName().toLowerCase();
        String declared = registry.getProperty(entity + "." + key.toLowerCase());
        return declared != null ? !"none".equals(declared.trim())
                : ("," + registry.getProperty(entity + ".fields", "").replace(" ", "")).contains("," + key.toLowerCase() + ":");
    }

    private void changed(String key, int row, DynamicObject data, Object old, Object value) {
        if (Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        String changed = row < 0 ? key : key + "[" + row + "]";
        if (!changedFields.contains(changed)) {
            changedFields.add(changed);
        }
        if (initDepth > 0 || creating) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                new ChangeData[] {new ChangeData(row, data, old, value)});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    // ---------------------------------------------------------------- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!currentRows.containsKey(entryKey)) {
            currentRows.put(entryKey, -1);
        }
        focusEntry = entryKey;
        return rowsOf(entryKey);
    }

    /** The rows of an entry; those of an entry under an entry's rows (a sub-entry) are the rows under the parent entry's current row. */
    private DynamicObjectCollection rowsOf(String entryKey) {
        DynamicObjectType type = getDataEntity().getDynamicObjectType();
        if (type.getProperty(entryKey) != null) {
            return getDataEntity().getDynamicObjectCollection(entryKey);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof DynamicCollectionProperty) {
                DynamicObjectCollection parentRows = getDataEntity().getDynamicObjectCollection(p.getName());
                Integer at = currentRows.get(p.getName());
                return parentRows.isEmpty() ? new DynamicObjectCollection() // no parent row: no rows under it
                        : parentRows.get(at == null || at < 0 || at >= parentRows.size() ? 0 : at).getDynamicObjectCollection(entryKey);
            }
        }
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, start);
        int to = Math.min(end, rows.size());
        List<DynamicObject> result = new ArrayList<>();
        for (int i = from; i < to; i++) {
            result.add(rows.get(i));
        }
        return result.toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int count = getEntryEntity(entryKey).size();
        if (row == null || row < 0 || row >= count) {
            return count == 0 ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        getEntryEntity(entryKey);
        currentRows.put(entryKey, row);
        workedEntry = entryKey;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertRows(entryKey, getEntryEntity(entryKey).size(), 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        return createNewEntryRow(entryKey, getEntryEntity(entryKey).size(), rowData);
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(index, rows.size()));
        if (rowData == null) {
            return insertRows(entryKey, at, 1)[0];
        }
        for (int held = 0; held < rows.size(); held++) {
            if (rows.get(held) == rowData) { // a row the entry's addNew made is already held: it is the new row
                rowsAdded(entryKey, new int[] {held});
                return held;
            }
        }
        rows.add(at, rowData);
        rowsAdded(entryKey, new int[] {at});
        return at;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return insertRows(entryKey, getEntryEntity(entryKey).size(), count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = insertRows(entryKey, getEntryEntity(entryKey).size(), values.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
                for (Map.Entry<String, Object> value : values.getRow(i).entrySet()) {
                    entryOfField.put(value.getKey(), entryKey);
                    row.set(value.getKey(), value.getValue());
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    /** count new rows, each holding the values of rowData. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, DynamicObject rowData, int count) {
        int[] rows = insertRows(entryKey, getEntryEntity(entryKey).size(), count);
        if (rowData != null) {
            for (int row : rows) {
                DynamicObject target = getEntryRowEntity(entryKey, row);
                for (Map.Entry<String, Object> value : rowData.getValueMap().entrySet()) {
                    if (!"id".equalsIgnoreCase(value.getKey())) {
                        entryOfField.put(value.getKey(), entryKey);
                        target.set(value.getKey(), value.getValue());
                    }
                }
            }
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int index) {
        return insertRows(entryKey, childrenEnd(entryKey, index), 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int index, int count) {
        return insertRows(entryKey, childrenEnd(entryKey, index), count);
    }

    /**
     * Where rows inserted at a row go: in a tree entry (its rows carry a parent id, pid) they are children of that row, after it
     * and the rows below it; elsewhere at the row itself.
     */
    private int childrenEnd(String entryKey, int index) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType type = rows.getDynamicObjectType();
        if (index < 0 || index >= rows.size() || type == null || type.getProperty("pid") == null) {
            return index;
        }
        java.util.Set<Object> below = new java.util.HashSet<>(java.util.Collections.singleton(rows.get(index).getPkValue()));
        int end = index + 1;
        while (end < rows.size() && below.contains(rows.get(end).get("pid"))) {
            below.add(rows.get(end++).getPkValue());
        }
        return end;
    }

    /** Adds rows right after a row (a child row in a tree entry is placed below its parent). */
    @Override
    public int[] appendEntryRow(String entryKey, int parentRow, int count) {
        return insertRows(entryKey, parentRow + 1, count);
    }

    @Override
    public int[] getEntryNextRows(String entryKey, int row, boolean includeSelf) {
        int count = getEntryRowCount(entryKey);
        int from = includeSelf ? row : row + 1;
        if (from >= count || from < 0) {
            return new int[0];
        }
        int[] rows = new int[count - from];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = from + i;
        }
        return rows;
    }

    private int[] insertRows(String entryKey, int index, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(index, rows.size()));
        int[] result = new int[Math.max(count, 0)];
        kd.bos.form.FormConfig form = kd.bos.form.FormMetadataCache.getFormConfig(entityId); // "entry.field:value": a new row's default
        for (int i = 0; i < result.length; i++) {
            DynamicObject row = rows.addNew();
            rows.remove(rows.size() - 1);
            if (form != null) {
                form.getDefaults().forEach((field, value) -> { if (field.startsWith(entryKey + ".")) { row.set(field.substring(entryKey.length() + 1), value); } });
            }
            rows.add(at + i, row);
            result[i] = at + i;
        }
        if (result.length > 0) {
            rowsAdded(entryKey, result);
        }
        return result;
    }

    private void rowsAdded(String entryKey, int[] rows) {
        currentRows.put(entryKey, rows[rows.length - 1]);
        focusGrids(entryKey, rows[rows.length - 1]);
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getProperty(entryKey), rowEntities(entryKey, rows));
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.afterAddRow(args);
        }
    }

    private RowDataEntity[] rowEntities(String entryKey, int[] rows) {
        RowDataEntity[] result = new RowDataEntity[rows.length];
        DynamicObjectCollection data = rowsOf(entryKey);
        for (int i = 0; i < rows.length; i++) {
            result[i] = new RowDataEntity(rows[i], rows[i] < data.size() ? data.get(rows[i]) : null);
        }
        return result;
    }

    @Override
    public void copyEntryRow(String entryKey, int[] rows, boolean append) {
        DynamicObjectCollection data = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<DynamicObject> copies = new ArrayList<>();
        for (int row : sorted) {
            if (row >= 0 && row < data.size()) {
                DynamicObject copy = data.addNew();
                data.remove(data.size() - 1);
                for (Map.Entry<String, Object> value : data.get(row).getValueMap().entrySet()) {
                    if (!"id".equalsIgnoreCase(value.getKey())) {
                        copy.set(value.getKey(), copied(copy, value.getValue()));
                    }
                }
                copies.add(copy);
            }
        }
        int at = append || sorted.length == 0 ? data.size() : sorted[sorted.length - 1] + 1;
        int[] added = new int[copies.size()];
        for (int i = 0; i < copies.size(); i++) {
            data.add(at + i, copies.get(i));
            copies.get(i).set("seq", at + i + 1); // the copy's own place, not its source row's
            added[i] = at + i;
        }
        if (added.length > 0) {
            rowsAdded(entryKey, added);
        }
    }

    /** A copied row's value: its sub-entry rows and multi-select picks are new rows of the copy's own, without their ids. */
    private static Object copied(DynamicObject owner, Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value;
        }
        DynamicObjectCollection source = (DynamicObjectCollection) value;
        DynamicObjectCollection rows = source instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(source.getDynamicObjectType(), owner)
                : new DynamicObjectCollection(source.getDynamicObjectType(), owner);
        for (DynamicObject sourceRow : source) {
            rows.add(withoutId(sourceRow));
        }
        return rows;
    }

    /** A new object holding the values of another, its entry rows, sub-entry rows and multi-select picks new rows of its own, without their ids. */
    private static DynamicObject withoutId(DynamicObject source) {
        DynamicObject row = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> held : source.getValueMap().entrySet()) {
            if (!held.getKey().equalsIgnoreCase(row.getDynamicObjectType().getPrimaryKeyName())) {
                row.set(held.getKey(), copied(row, held.getValue()));
            }
        }
        return row;
    }

    /** Makes the model a new record holding the page's values, without ids, as the page's copy does. */
    public void copyData() {
        createNewData(withoutId(getDataEntity()));
        setDataChanged(true);
    }

    @Override
    public void moveEntryRowUp(String entryKey, int[] rows) {
        DynamicObjectCollection data = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<Integer> moved = new ArrayList<>();
        for (int row : sorted) {
            if (row > 0 && row < data.size()) {
                DynamicObject item = data.remove(row);
                data.add(row - 1, item);
                moved.add(row - 1);
            }
        }
        movedRows(entryKey, moved, true);
    }

    @Override
    public void moveEntryRowDown(String entryKey, int[] rows) {
        DynamicObjectCollection data = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        List<Integer> moved = new ArrayList<>();
        for (int i = sorted.length - 1; i >= 0; i--) {
            int row = sorted[i];
            if (row >= 0 && row < data.size() - 1) {
                DynamicObject item = data.remove(row);
                data.add(row + 1, item);
                moved.add(row + 1);
            }
        }
        movedRows(entryKey, moved, false);
    }

    private void movedRows(String entryKey, List<Integer> moved, boolean up) {
        if (moved.isEmpty()) {
            return;
        }
        int[] rows = new int[moved.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = moved.get(i);
        }
        currentRows.put(entryKey, rows[0]);
        dataChanged = true;
        if (initDepth > 0) {
            return;
        }
        AfterMoveEntryEventArgs args = new AfterMoveEntryEventArgs(getProperty(entryKey), rows);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            if (up) {
                listener.afterMoveEntryUp(args);
            } else {
                listener.afterMoveEntryDown(args);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        // clears the entry's data, as the platform does, without the row deletion events of a user's delete
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        focusGrids(entryKey, -1);
        dataChanged = true;
    }

    /** The grid a page on this model shows the entry in focuses the entry's current row (-1: none), as the platform's grid does. */
    private void focusGrids(String entryKey, int currentRow) {
        for (kd.bos.form.IFormView view : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            Object grid = view.getModel() == this && view instanceof kd.bos.form.AbstractFormView ? ((kd.bos.form.AbstractFormView) view).getControls().get(entryKey) : null;
            if (grid instanceof kd.bos.form.control.EntryGrid) {
                ((kd.bos.form.control.EntryGrid) grid).getEntryState().setFocusRow(currentRow);
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection data = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        if (sorted.length == 0) {
            return;
        }
        RowDataEntity[] entities = rowEntities(entryKey, sorted);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(getProperty(entryKey), entities);
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < data.size()) {
                data.remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, data.isEmpty() ? -1 : Math.min(sorted[0], data.size() - 1));
        dataChanged = true;
        // the grid showing the entry drops the deleted rows from its selection and focus; the rows below move up
        for (kd.bos.form.IFormView view : kd.bos.mvc.SessionManager.getCurrent().getViews()) {
            Object grid = view.getModel() == this ? view.getControl(entryKey) : null;
            if (grid instanceof kd.bos.form.control.AbstractGrid) {
                kd.bos.form.control.AbstractGrid.GridState state = ((kd.bos.form.control.AbstractGrid) grid).getEntryState();
                state.setSelectedRows(Arrays.stream(state.getSelectedRows()).filter(row -> Arrays.binarySearch(sorted, row) < 0)
                        .map(row -> row + Arrays.binarySearch(sorted, row) + 1).toArray());
                int focus = state.getFocusRow();
                state.setFocusRow(focus < 0 || Arrays.binarySearch(sorted, focus) >= 0 ? -1 : focus + Arrays.binarySearch(sorted, focus) + 1);
            }
        }
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(getProperty(entryKey), entities);
            for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
                listener.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void clearNoDataRow() {
        for (String entry : new ArrayList<>(currentRows.keySet())) {
            DynamicObjectCollection data = getDataEntity().getDynamicObjectCollection(entry);
            List<Integer> empty = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                boolean hasValue = false;
                for (Map.Entry<String, String> field : entryOfField.entrySet()) {
                    if (entry.equals(field.getValue()) && data.get(i).get(field.getKey()) != null) {
                        hasValue = true;
                        break;
                    }
                }
                // or a value a plug-in set on the row itself (a row it added to the entry's collection)
                hasValue = hasValue || data.get(i).getValueMap().entrySet().stream()
                        .anyMatch(value -> value.getValue() != null && !"seq".equals(value.getKey()) && !"id".equals(value.getKey()));
                if (!hasValue) {
                    empty.add(i);
                }
            }
            int[] rows = new int[empty.size()];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = empty.get(i);
            }
            if (rows.length > 0) {
                deleteEntryRows(entry, rows);
            }
        }
    }

    /** The entry the user last worked in (null: none yet), the one an entry operation acts on. */
    public String getWorkedEntry() {
        return workedEntry;
    }

    /** The entries the model has touched, for printing the view. */
    public List<String> getEntryKeys() {
        return new ArrayList<>(currentRows.keySet());
    }

    // ---------------------------------------------------------------- state

    /** While the page makes its new data (afterCreateNewData), a value set raises no change event, as on the platform. */
    public void setCreating(boolean creating) {
        this.creating = creating;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        } else {
            creating = false; // a page that ends the new data's initialisation itself gets change events for what it sets next
        }
    }

    @Override
    /** True between beginInit and endInit, while values are set without events. */
    public boolean isInitialized() {
        return initDepth > 0;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** The fields changed since the data was created or saved, as one line. */
    @Override
    public String getChangeDesc() {
        return changedFields.isEmpty() ? "" : String.join(", ", changedFields);
    }

    /**
     * As the platform restores a page's model for a new request: base data that code built into its fields (not read from the
     * store, such as a member holding only its id, number and name) is read again by its id from the store.
     */
    public void loadReferences() {
        DynamicObject data = getDataEntity();
        for (Map.Entry<String, Object> field : new ArrayList<>(data.getValueMap().entrySet())) {
            if (field.getValue() instanceof DynamicObject && !((DynamicObject) field.getValue()).getDataEntityState().getFromDatabase()) {
                DynamicObject built = (DynamicObject) field.getValue();
                DynamicObject stored = kd.bos.orm.EntityStore.load(built.getDynamicObjectType().getName(), built.getPkValue());
                if (stored != null) {
                    data.getValueMap().put(field.getKey(), stored);
                }
            }
        }
    }

    /** The stored entity of that type with that primary key. */
    @Override
    public DynamicObject loadReferenceData(MainEntityType type, Object pkId) {
        if (type == null || pkId == null) {
            return null;
        }
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pkId, type.getName());
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void updateCache() {
        // The model lives in the page itself; there is no separate cache to write back to.
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entry) {
        // As updateCache: the entry collection is the model's own.
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, value);
    }
}
