package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;

public class MemPermClassCacheManager {

    public MemPermClassCacheManager(long arg0) {
    }

    public PermEnum getMemPermClassType(Object arg0, Object arg1) {
        // TODO behaviour
        return null;
    }
}
