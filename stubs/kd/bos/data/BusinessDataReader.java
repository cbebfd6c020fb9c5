// Stand-in for the host platform: reads entities from the in-process entity store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.EntityStore;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return EntityStore.load(type.getName(), pk);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = EntityStore.load(type.getName(), pk);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type, Boolean loadReferenceData) {
        return load(pks, type);
    }

    /** Fills the referenced objects of the given ones from the store (references are read on access). */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object o : dataEntities) {
            DynamicObject d = (DynamicObject) o;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDynamicObjectType().getProperties()) {
                if (p instanceof kd.bos.dataentity.metadata.IComplexProperty) {
                    d.get(p.getName());
                }
            }
        }
    }
}
