package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class OpenApiUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean getAuthStatus(String p0) {
        return false;
    }
}
