package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 * The rows of a multidimensional query with a cursor. Columns are the selected dimensions in
 * select order, followed by the measures.
 */
public class MDResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MDResultSetMetaData metaData;
    private final List<String> dimensions;
    private final List<String> measures;
    private final List<Row> rows;
    private int cursor = -1;

    public MDResultSet(List<String> dimensions, List<String> measures, List<Row> rows, MDResultSetMetaData metaData) {
        this.dimensions = dimensions;
        this.measures = measures;
        this.rows = rows;
        this.metaData = metaData;
    }

    public MDResultSetMetaData getMetaData() {
        return metaData;
    }

    public Row[] getRows() {
        return rows.toArray(new Row[0]);
    }

    public int getCount() {
        return rows.size();
    }

    public int getFetchSize() {
        return rows.size();
    }

    public void beforeFirst() {
        cursor = -1;
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        return false;
    }

    public Row getRow() {
        return rows.get(cursor);
    }

    public String getString(String name) {
        return getRow().getString(name);
    }

    /** A value of the current row by column name or position. */
    public BigDecimal getBigDecimal(Object column) {
        if (column instanceof Number) {
            return TypeConversionUtils.objToBigDecimal(getRow().getValue(((Number) column).intValue()));
        }
        return getRow().getBigDecimal(String.valueOf(column));
    }

    private String key(Row row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dimensions.size(); i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(row.getValue(i));
        }
        return sb.toString();
    }

    /** Members of each row joined with "|" in select order -> the value of the first measure. */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>(rows.size() * 2);
        int measureIndex = dimensions.size();
        for (Row row : rows) {
            map.put(key(row), measures.isEmpty() ? null : row.getValue(measureIndex));
        }
        return map;
    }

    /** Members of each row joined with "|" -> the row's measure values in the order of the measures. */
    public Map<String, List<Object>> asMultiMeasureMap() {
        Map<String, List<Object>> map = new LinkedHashMap<>(rows.size() * 2);
        for (Row row : rows) {
            List<Object> values = new ArrayList<>(measures.size());
            for (int i = 0; i < measures.size(); i++) {
                values.add(row.getValue(dimensions.size() + i));
            }
            map.put(key(row), values);
        }
        return map;
    }

    static List<Row> copy(List<Row> rows) {
        return new ArrayList<>(rows);
    }
}
