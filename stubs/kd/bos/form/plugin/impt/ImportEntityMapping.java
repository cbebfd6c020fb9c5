// Stand-in for the host platform: how the columns of an import file map to the fields of an entity.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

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

    /** The columns that carry field names. */
    public List<Integer> getCols() {
        return cols;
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

    /** Puts the mapped values of a row into the bill's JSON. */
    public void push(ParsedRow current, ParsedRow row, JSONObject data) {
        for (Integer col : cols) {
            String value = row.get(col);
            if (value != null) {
                data.put(nameRow.get(col), value);
            }
        }
    }
}
