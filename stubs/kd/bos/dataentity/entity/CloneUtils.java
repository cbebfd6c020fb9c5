// Stand-in for the host platform: deep copies of DynamicObjects.
package kd.bos.dataentity.entity;

import kd.bos.orm.EntityStore;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKey;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKey) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKey = clearPrimaryKey;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public Object clone(Object dataEntity) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject copy = EntityStore.copy((DynamicObject) dataEntity);
        if (clearPrimaryKey) {
            clearIds(copy);
        }
        copy.getDataEntityState().setFromDatabase(!clearPrimaryKey && ((DynamicObject) dataEntity).getDataEntityState().getFromDatabase());
        return copy;
    }

    public Object clone(kd.bos.dataentity.metadata.IDataEntityType type, Object dataEntity) {
        return clone(dataEntity);
    }

    private static void clearIds(DynamicObject o) {
        o.getValueMap().remove(o.getDynamicObjectType().getPrimaryKeyName().toLowerCase());
        for (Object v : o.getValueMap().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
