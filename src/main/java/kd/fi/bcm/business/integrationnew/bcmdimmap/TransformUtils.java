package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.List;

public class TransformUtils {

    public static String toLowerCase(String fieldname1) {
        // PENDING formplugin/debug/TransformDebugPlugin.java:36
        return null;
    }

    public static String reportitemcodeTransform(String fieldname1, String fieldvalue1, String fieldname2, String fieldvalue2) {
        // PENDING formplugin/debug/TransformDebugPlugin.java:46
        return null;
    }

    public static String sourceC1Transform(String fieldname1, String fieldvalue1, String fieldvalue2) {
        // PENDING formplugin/debug/TransformDebugPlugin.java:53
        return null;
    }

    public static String transform(String fieldname1, String fieldvalue1) {
        // PENDING formplugin/debug/TransformDebugPlugin.java:57
        return null;
    }

    public static boolean isSrcAccount(String account, String srcAccountNum) {
        // PENDING formplugin/intergration/membermap/handel/GroupMemMapSheetHandel.java:1428
        return false;
    }

    public static List<Object> analysisScope(String account, String srcAccountNum, String valueString) {
        // PENDING formplugin/intergration/membermap/handel/GroupMemMapSheetHandel.java:1429
        return null;
    }

}
