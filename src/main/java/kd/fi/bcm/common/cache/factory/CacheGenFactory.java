package kd.fi.bcm.common.cache.factory;

// AUTO-SKELETON
import java.io.Serializable;

public class CacheGenFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object getCommonCache() {
        return null;
    }
}
