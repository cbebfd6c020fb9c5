package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class AppUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isEpmAppId(String p0) {
        return false;
    }

    public static boolean isEb(String p0) {
        return false;
    }
}
