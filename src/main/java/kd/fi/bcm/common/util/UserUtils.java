package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class UserUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Long getUserId() {
        return null;
    }
}
