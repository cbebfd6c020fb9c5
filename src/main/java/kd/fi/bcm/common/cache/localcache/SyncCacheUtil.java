package kd.fi.bcm.common.cache.localcache;

import java.io.Serializable;

public class SyncCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;
}
