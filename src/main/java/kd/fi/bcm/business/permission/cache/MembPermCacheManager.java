package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;

public class MembPermCacheManager {

    public MembPermCacheManager(long arg0) {
    }

    public PermEnum getMemDefaultPermType(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public PermEnum getMemPermControlTypeAllowNull(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }
}
