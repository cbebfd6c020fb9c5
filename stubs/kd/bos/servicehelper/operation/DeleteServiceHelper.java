// Stand-in for the host platform: deletes entities from the in-process entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete(type.getName(), pks);
    }
}
