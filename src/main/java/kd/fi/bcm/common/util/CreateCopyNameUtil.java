package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CreateCopyNameUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object createCopyName(String p0, String p1, String p2, kd.fi.bcm.common.util.QFBuilder p3) {
        return null;
    }

    public static String getCopyNumberOrNameSuffix(String p0, String p1, String p2, String p3, kd.fi.bcm.common.util.QFBuilder p4) {
        return null;
    }
}
