package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CollectionUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isEmpty(java.util.Set<Long> p0) {
        return false;
    }

    public static boolean isEmpty(kd.bos.dataentity.entity.DynamicObjectCollection p0) {
        return false;
    }

    public static boolean isEmpty(java.util.List<kd.bos.algo.Row> p0) {
        return false;
    }

    public static boolean isEmpty(java.util.Collection<Long> p0) {
        return false;
    }

    public static java.util.Set<Long> intersectionLong(java.util.Set<Long> p0, java.util.Set<Long> p1) {
        return null;
    }
}
