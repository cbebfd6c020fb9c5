package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DataCollectUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String checkGlBookClosing(long p0, String p1, String p2, String p3, String p4) {
        return null;
    }

    public static java.util.Map<String, String> getDimMemMapByNum(long p0, java.util.Set<String> p1, String p2) {
        return null;
    }

    public static java.util.Map<String, String> getDimMemMapByNum(Long p0, java.util.Set<String> p1, String p2) {
        return null;
    }
}
