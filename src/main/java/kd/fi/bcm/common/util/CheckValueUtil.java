package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CheckValueUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean compareObject(Object p0, Object p1) {
        return false;
    }
}
