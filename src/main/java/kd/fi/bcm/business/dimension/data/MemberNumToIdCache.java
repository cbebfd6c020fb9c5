package kd.fi.bcm.business.dimension.data;

import java.util.Set;

public class MemberNumToIdCache {
    private boolean needStoragetype;
    private String customkey;

    public MemberNumToIdCache(long arg0) {
    }

    public Set<Long> getIds(String arg0, String arg1) {
        // TODO behaviour
        return null;
    }

    public void setCustomkey(String customkey) {
        this.customkey = customkey;
    }

    public void setFilter(String arg0, String arg1, String arg2) {
        // TODO behaviour
    }

    public void setFilter(String arg0, String arg1, long arg2) {
        // TODO behaviour
    }

    public void setNeedStoragetype(boolean needStoragetype) {
        this.needStoragetype = needStoragetype;
    }
}
