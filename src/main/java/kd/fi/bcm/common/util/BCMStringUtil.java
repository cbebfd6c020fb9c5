package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class BCMStringUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List trim(String p0) {
        return null;
    }
}
