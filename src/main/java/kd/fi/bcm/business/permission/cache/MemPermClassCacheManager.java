package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;

public class MemPermClassCacheManager {

    public MemPermClassCacheManager(long arg0) {
    }

    public PermEnum getMemPermClassType(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
