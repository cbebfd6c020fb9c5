package kd.fi.bcm.common.cache;

// AUTO-SKELETON
import java.io.Serializable;

public class GlobalCacheServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String getOrLoadFromCommonCache(String p0, Object p1) {
        return null;
    }

    public static Object getCommonCache() {
        return null;
    }

    public static String packAboutDimCacheKey(String p0, String p1) {
        return null;
    }

    public static Object getDimMemberCache() {
        return null;
    }

    public static void invalidateTemplateModel(String p0) {
        
    }

    public static void invalidateCacheByKey(String p0) {
        
    }

    public static Object getOrLoadNodeFixKey(String p0, Object p1) {
        return null;
    }

    public static Object getOrLoadNode(String p0, Object p1) {
        return null;
    }

    public static void reloadDimensionCache(String p0, String p1, boolean p2) {
        
    }
}
