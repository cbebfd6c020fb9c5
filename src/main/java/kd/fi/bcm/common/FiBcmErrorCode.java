package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class FiBcmErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object create(String p0) {
        return null;
    }
}
