// Stand-in for the host platform: queries on the log entities (kept in the entity store like the others).
package kd.bos.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    /** At most top rows, skipping start rows. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        EntityStore.Rows rows = EntityStore.query(entityName, selectFields, filters, null, -1);
        int from = Math.min(start, rows.data.size());
        int to = top < 0 ? rows.data.size() : Math.min(rows.data.size(), from + top);
        rows.data.subList(to, rows.data.size()).clear();
        rows.data.subList(0, from).clear();
        return EntityStore.toCollection(entityName, rows);
    }
}
