// Stand-in for the host platform: saves entities into the in-process entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        EntityStore.save(objs);
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    /** A new object given its id updates only the fields set on it in the stored row, as the platform does. */
    public static void update(DynamicObject[] dataEntities) {
        DynamicObject[] rows = dataEntities.clone();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject stored = rows[i] == null || rows[i].getDataEntityState().getFromDatabase() ? null
                    : EntityStore.load(rows[i].getDynamicObjectType().getName(), rows[i].getPkValue());
            if (stored != null) {
                for (kd.bos.dataentity.metadata.IDataEntityProperty field : rows[i].getDataEntityState().getBizChangedProperties()) {
                    stored.set(field.getName(), rows[i].get(field.getName()));
                }
                rows[i] = stored;
            }
        }
        EntityStore.save(rows);
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        update(dataEntities);
    }

    /** The stand-in keeps no entity cache apart from the store; nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }
}
