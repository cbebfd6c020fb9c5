/*
 * Holds the columns of a query result in order and maps each name to its position; Row reads its
 * values by name through getColIndex.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The columns of a query result: the selected dimensions, then the measures. */
public class MDResultSetMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MDColumn> metaDatas = new ArrayList<>(16);
    private final Map<String, Integer> indexes = new HashMap<>(16);

    public MDResultSetMetaData(List<String> names) {
        for (String name : names) {
            // A repeated name gets a second MDColumn, but the map keeps the later position, e.g.
            // [A, B, A] maps A to 2.
            indexes.put(name, metaDatas.size());
            metaDatas.add(new MDColumn(name, metaDatas.size()));
        }
    }

    public List<MDColumn> getMetaDatas() {
        return metaDatas;
    }

    /** The position of the column, or -1. */
    public int getColIndex(String name) {
        Integer i = indexes.get(name);
        if (i == null) {
            // Without an exact match, names are compared ignoring case, so "entity" finds
            // "Entity".
            for (Map.Entry<String, Integer> e : indexes.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return -1;
        }
        return i;
    }

    public int size() {
        return metaDatas.size();
    }
}
