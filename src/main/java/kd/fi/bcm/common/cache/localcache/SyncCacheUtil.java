package kd.fi.bcm.common.cache.localcache;

// AUTO-SKELETON
import java.io.Serializable;

public class SyncCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void updateAppCacheTime(String p0) {
        
    }

    public static boolean isBroadcastCache(String p0) {
        return false;
    }

    public static void saveMemberCache(long p0, long p1, java.util.Set<Long> p2) {
        
    }

    public static void saveMemberCache(long p0, Long p1, java.util.Set<Long> p2) {
        
    }

    public static void removeMemberCache(String p0, String p1) {
        
    }
}
