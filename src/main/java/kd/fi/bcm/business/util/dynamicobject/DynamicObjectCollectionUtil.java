/*
 * Pulls Long ids, primary keys and distinct field values out of picker selections, entity
 * collections and arrays. Most id overloads funnel into the Collection form of getLongFieldList,
 * which turns a reference field into its id and a plain field into Long.valueOf of its text, so id
 * lists and id arrays share one conversion. Each result is a new list, set or array in the rows'
 * order.
 */
package kd.fi.bcm.business.util.dynamicobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** Reading ids and field values out of collections of data entities. */
public class DynamicObjectCollectionUtil {

    private DynamicObjectCollectionUtil() {
    }

    /** Ids of the rows picked in a multi-select picker, in order. */
    public static List<Long> getMultiF7DyIds(ListSelectedRowCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                // Rows with no primary key are skipped; a key whose text is not a whole number
                // makes Long.valueOf throw NumberFormatException.
                Object pk = row.getPrimaryKeyValue();
                if (pk != null) {
                    ids.add(Long.valueOf(pk.toString()));
                }
            }
        }
        return ids;
    }

    /** The ids held by a field (a reference or an id field) of each row, in order. */
    public static List<Long> getPKList(DynamicObjectCollection rows, String field) {
        return getLongFieldList(rows, field);
    }

    public static List<Long> getLongFieldList(Collection<DynamicObject> rows, String field) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object v = row.get(field);
            // A reference field yields the referenced row's "id"; null and empty-text values are
            // skipped, so the list can be shorter than the rows, e.g. values 5, null, "" and "7"
            // give [5, 7].
            if (v instanceof DynamicObject) {
                ids.add(((DynamicObject) v).getLong("id"));
            } else if (v != null && !v.toString().isEmpty()) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }

    public static List<Long> getLongFieldList(List<DynamicObject> rows, String field) {
        // The cast picks the Collection overload; without it the call would resolve to this same
        // method and recurse forever.
        return getLongFieldList((Collection<DynamicObject>) rows, field);
    }

    /** The distinct values of a field of the rows (a reference gives its id), in order. */
    public static Set<Object> getFieldSet(Collection<DynamicObject> rows, String field) {
        Set<Object> values = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Object v = row.get(field);
            // Nulls are kept as one null entry, and the LinkedHashSet keeps first-seen order while
            // dropping repeats, e.g. 3, 3, null, 4 gives {3, null, 4}.
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values;
    }

    public static Set<Object> getFieldSet(DynamicObjectCollection rows, String field) {
        // The cast sends the call to the Collection overload rather than back to this one.
        return getFieldSet((Collection<DynamicObject>) rows, field);
    }

    public static Set<Object> getFieldSet(List<DynamicObject> rows, String field) {
        return getFieldSet((Collection<DynamicObject>) rows, field);
    }

    public static Long[] getFieldPKArray(DynamicObjectCollection rows, String field) {
        return getLongFieldList(rows, field).toArray(new Long[0]);
    }

    public static Long[] getFieldPKArray(DynamicObject[] rows, String field) {
        // Arrays.asList wraps the array without copying; a null array throws NullPointerException.
        return getLongFieldList(Arrays.asList(rows), field).toArray(new Long[0]);
    }

    /** The rows' ids. */
    public static Long[] getPKArray(DynamicObjectCollection rows) {
        return getLongFieldList(rows, "id").toArray(new Long[0]);
    }

    /** The rows' primary key values. */
    public static Object[] getPKArray(DynamicObject[] rows) {
        // Unlike the id overload, each slot holds the row's key object as it is, one per row, and
        // a null row throws.
        Object[] pks = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            pks[i] = rows[i].getPkValue();
        }
        return pks;
    }

    public static List<DynamicObject> getDynamicObjects(DynamicObjectCollection rows) {
        return new ArrayList<>(rows);
    }
}
