// Stand-in for the host platform: how the columns of an import file map to the fields of an entity.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.impt.SheetHandler.ParsedRow;

public class ImportEntityMapping {
    private final MainEntityType entityType;
    private final Map<Integer, String> nameRow;
    private final List<Integer> cols = new ArrayList<>();

    private ImportEntityMapping(MainEntityType entityType, Map<Integer, String> nameRow) {
        this.entityType = entityType;
        this.nameRow = nameRow;
        if (nameRow != null) {
            cols.addAll(nameRow.keySet());
        }
    }

    public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> nameRow) {
        return new ImportEntityMapping(entityType, nameRow);
    }

    public static ImportEntityMapping create(MainEntityType entityType, Map<Integer, String> nameRow,
            Map<Integer, String> firstRow) {
        return new ImportEntityMapping(entityType, nameRow);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** The mapped columns by field name, each with the entity's property for it (null when the entity lacks it). */
    public Map<String, Column> getCols() {
        Map<String, Column> fields = new LinkedHashMap<>();
        for (Integer col : cols) {
            String name = nameRow.get(col);
            if (name != null && !name.trim().isEmpty()) {
                IDataEntityProperty prop = entityType == null ? null : entityType.getAllFields().get(name);
                fields.put(name, new Column(col, name, prop));
            }
        }
        return fields;
    }

    /** A column of the file and the field it fills. */
    public static class Column {
        private final int index;
        private final String name;
        private final IDataEntityProperty property;

        public Column(int index, String name, IDataEntityProperty property) {
            this.index = index;
            this.name = name;
            this.property = property;
        }

        public int getIndex() {
            return index;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        /** The field's caption, else its name. */
        public String getDisplayName() {
            LocaleString caption = property == null ? null : property.getDisplayName();
            return caption == null || caption.getLocaleValue() == null ? name : caption.getLocaleValue();
        }
    }

    /** Whether a row holds no value in any mapped column. */
    public boolean isEntityEmpty(Map<Integer, String> row) {
        for (Integer col : cols) {
            String value = row.get(col);
            if (value != null && !value.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Whether a row continues the bill of the current row (its first mapped column is empty). */
    public boolean isSameOne(ParsedRow current, Map<Integer, String> row) {
        if (current == null || cols.isEmpty()) {
            return false;
        }
        String key = row.get(cols.get(0));
        return key == null || key.trim().isEmpty();
    }

    /** Puts the mapped values of a row into the bill's JSON; gives the errors found (a column with no field name, a combo value its items don't list). */
    public List<String> push(ParsedRow current, ParsedRow row, JSONObject data) {
        List<String> errors = new ArrayList<>();
        for (Integer col : cols) {
            String value = row.get(col);
            if (value != null) {
                String name = nameRow.get(col);
                if (name == null || name.trim().isEmpty()) {
                    errors.add("column " + col + " has no field");
                } else if (name.indexOf('.') > 0) { // "parent.number": a property of a reference field
                    String[] path = name.split("\\.", 2);
                    JSONObject reference = data.getJSONObject(path[0]);
                    if (reference == null) {
                        reference = new JSONObject();
                        data.put(path[0], reference);
                    }
                    reference.put(path[1], value);
                } else { // a value of the field's type: a check box true or false, a multi-language text in the current language
                    IDataEntityProperty prop = entityType == null ? null : entityType.getAllFields().get(name);
                    if (prop instanceof kd.bos.entity.property.ComboProp && !value.isEmpty() && !((kd.bos.entity.property.ComboProp) prop).getComboItems().isEmpty()
                            && ((kd.bos.entity.property.ComboProp) prop).getComboItems().stream().noneMatch(item -> value.equals(item.getValue()))) {
                        // a combo that lists items takes only a value it lists, as the host checks a combo cell against its column's items
                        errors.add(new Column(col, name, prop).getDisplayName() + ": " + value + " is not among the items its column lists");
                    }
                    data.put(name, prop instanceof kd.bos.entity.property.BooleanProp ? (Object) ("true".equalsIgnoreCase(value) || "1".equals(value))
                            : prop != null && prop.getPropertyType() == kd.bos.dataentity.entity.ILocaleString.class ? new LocaleString(value) : value);
                }
            }
        }
        return errors;
    }
}
