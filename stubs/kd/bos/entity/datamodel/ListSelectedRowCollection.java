// Stand-in for the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }

    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (ListSelectedRow row : this) {
            if (seen.add(row.getPrimaryKeyValue())) {
                result.add(row);
            }
        }
        return result;
    }

    /** The row indexes of the selected rows in their list. */
    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }
}
