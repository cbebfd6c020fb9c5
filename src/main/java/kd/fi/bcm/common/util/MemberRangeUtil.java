package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class MemberRangeUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String getMemberRangeStr(String p0, int p1) {
        return null;
    }

    public static String getMemberRangeStr(String p0, Integer p1) {
        return null;
    }

    public static Object getMemberRangeNumber(int p0) {
        return null;
    }

    public static Object covertRangeNumber(String p0) {
        return null;
    }
}
