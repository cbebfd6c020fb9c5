package kd.fi.bcm.common.merge;

// AUTO-SKELETON
import java.io.Serializable;

public class UserConfigUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String buildUserConfigKey(String p0, String p1) {
        return null;
    }
}
