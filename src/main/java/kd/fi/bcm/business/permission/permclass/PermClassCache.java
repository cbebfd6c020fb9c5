package kd.fi.bcm.business.permission.permclass;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

public class PermClassCache {

    public static void cacheNewPermission(IPageCache arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public static void cachePermission(IPageCache arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public static Set<Long> getPermClassIds(long arg0, String arg1, DataTypeEnum[] arg2) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getPermClassIds(long arg0, String arg1, Object arg2, Object arg3) {
        // TODO behaviour
        return null;
    }

    public static Set<Long> getPermissionIds(IPageCache arg0, Collection<DynamicObject> arg1) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getPermissionMap(IPageCache arg0, Object arg1) {
        // TODO behaviour
        return null;
    }

    public static List<Long> getPermissionMap(IPageCache arg0, String arg1, Object arg2) {
        // TODO behaviour
        return null;
    }

    public static boolean isExistsPermClassCache(Object arg0, String arg1) {
        // TODO behaviour
        return false;
    }

    public static void removePermissionCache(Object arg0, String arg1) {
        // TODO behaviour
    }
}
