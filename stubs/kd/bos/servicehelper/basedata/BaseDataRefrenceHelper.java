// Stand-in for the host platform: whether a base data object is referenced by any stored entity.
package kd.bos.servicehelper.basedata;

import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.EntityStore;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        return EntityStore.isReferenced(type.getName(), pk);
    }
}
