// Stand-in for the host platform: values for several new entry rows at once, by field and row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            this.fields.addAll(Arrays.asList(fields));
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                set(field, values[i], i);
            }
        }
    }

    /** A row with values in the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; values != null && i < values.length && i < fields.size(); i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<String, Object>());
        }
        rows.get(row).put(field, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int index) {
        return rows.get(index);
    }

    public Object getValue(String field, int row) {
        return row < rows.size() ? rows.get(row).get(field) : null;
    }
}
