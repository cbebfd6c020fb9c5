package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class NumberUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isNumber(String p0) {
        return false;
    }

    public static boolean isNegativeNumber(String p0) {
        return false;
    }
}
