package kd.fi.bcm.formplugin.intergration.api.util;

// AUTO-SKELETON
import java.io.Serializable;

public class BeanUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isEmpty(String p0) {
        return false;
    }

    public static boolean isEmpty(Object p0) {
        return false;
    }
}
