// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class OrmUtils {
    private OrmUtils() {
    }

    /** A deep copy; with clearPrimaryKey the copy and its entry rows get no ids (new on save). */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKey).clone(dataEntity);
    }

    public static Object clone(Object dataEntity, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return clone(dataEntity, onlyDbProperty, clearPrimaryKey);
    }
}
