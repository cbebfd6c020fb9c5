// Stand-in for the host platform: writes entities into the in-process entity store.
package kd.bos.data;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    private static DynamicObject[] objects(Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return objs;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        EntityStore.save(objects(dataEntities));
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        EntityStore.save(objects(dataEntities));
    }

    /** Deletes the rows the filters match; gives how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        EntityStore.delete(type.getName(), pks);
    }
}
