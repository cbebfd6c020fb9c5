package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CodeRuleUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String getCodeRuleNumber(String p0, String p1) {
        return null;
    }

    public static String getCodeRuleNumber(String p0, String p1, String p2) {
        return null;
    }

    public static void recycleCodeRuleNumber(String p0, String p1, String p2, String p3) {
        
    }

    public static void syncCodeRuleNumbers(String p0, String p1, String p2, String p3) {
        
    }
}
