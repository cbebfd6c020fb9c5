// Stand-in for the host platform: copies the values of one DynamicObject onto another.
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /** Copies every value but the primary key from source to target (entries and references as copies). */
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObject c = EntityStore.copy(source);
        String pk = source.getDynamicObjectType().getPrimaryKeyName().toLowerCase();
        for (Map.Entry<String, Object> e : c.getValueMap().entrySet()) {
            if (!e.getKey().equals(pk)) {
                kd.bos.dataentity.metadata.IDataEntityProperty p = c.getDynamicObjectType().getProperties().get(e.getKey());
                target.set(p == null ? e.getKey() : p.getName(), e.getValue());
            }
        }
    }
}
