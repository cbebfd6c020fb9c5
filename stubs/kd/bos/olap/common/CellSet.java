// Stand-in for the host platform: cells of the multidimensional store: one member per dimension, values per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows keyed by their members (in the order of the dimensions given), each with one value per measure.
 * Setting a value of null in a cell set that is saved clears that cell in the store.
 */
public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final Map<List<String>, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    /** False for a cell set that the caller fills to save; true for one that a query returned. */
    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void set(String[] members, String measure, Object value) {
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException("expected " + dimensions.length + " members, got " + Arrays.toString(members));
        }
        int m = measureIndex(measure);
        cells.computeIfAbsent(Arrays.asList(members.clone()), k -> new Object[measures.length])[m] = value;
    }

    public Object get(String[] members, String measure) {
        Object[] row = cells.get(Arrays.asList(members));
        return row == null ? null : row[measureIndex(measure)];
    }

    public void remove(String[] members) {
        cells.remove(Arrays.asList(members));
    }

    public int getCount() {
        return cells.size();
    }

    /** The members of each row, in the order the rows were set. */
    public List<String[]> getRows() {
        List<String[]> rows = new ArrayList<>(cells.size());
        for (List<String> key : cells.keySet()) {
            rows.add(key.toArray(new String[0]));
        }
        return rows;
    }

    private int measureIndex(String measure) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].equalsIgnoreCase(measure)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no measure " + measure + " in " + Arrays.toString(measures));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.join(",", dimensions)).append(" | ").append(String.join(",", measures)).append('\n');
        for (Map.Entry<List<String>, Object[]> e : cells.entrySet()) {
            sb.append(String.join(",", e.getKey())).append(" | ").append(Arrays.toString(e.getValue())).append('\n');
        }
        return sb.toString();
    }
}
