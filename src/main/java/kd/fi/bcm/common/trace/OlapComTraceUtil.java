package kd.fi.bcm.common.trace;

// AUTO-SKELETON
import java.io.Serializable;

public class OlapComTraceUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static long subUniqueidFromOlap(String p0) {
        return 0;
    }

    public static String subRuleIdFromOlap(String p0) {
        return null;
    }

    public static Object subRuleId(String p0) {
        return null;
    }
}
