package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class BlackListUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean hasFeatureInCm(String p0) {
        return false;
    }
}
