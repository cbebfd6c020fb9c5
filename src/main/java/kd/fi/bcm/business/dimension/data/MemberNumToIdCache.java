package kd.fi.bcm.business.dimension.data;

import java.util.Set;

public class MemberNumToIdCache {
    private boolean needStoragetype;
    private String customkey;

    public MemberNumToIdCache(long arg0) {
    }

    public Set<Long> getIds(String arg0, String arg1) {
        // Missing: the class has no field for the model id or the filters setFilter collects, so there is nothing to look up.
        return null;
    }

    public void setCustomkey(String customkey) {
        this.customkey = customkey;
    }

    public void setFilter(String arg0, String arg1, String arg2) {
        // Missing: the class has no field to keep the filter in (model id and filters would have to be added).
    }

    public void setFilter(String arg0, String arg1, long arg2) {
        // Missing: the class has no field to keep the filter in (model id and filters would have to be added).
    }

    public void setNeedStoragetype(boolean needStoragetype) {
        this.needStoragetype = needStoragetype;
    }
}
