package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class UnitTestUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean checkUnitTestView(Object p0) {
        return false;
    }
}
