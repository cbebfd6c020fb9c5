package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ToStringHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String reflectionToString(Object p0) {
        return null;
    }
}
