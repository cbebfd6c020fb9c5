package kd.fi.bcm.business.adjust.util;

import java.util.Set;

public class AdjustTemplateHelper {

    public static void clearAllSceneTemplateCache(long arg0) {
        // TODO behaviour
    }

    public static void clearAllSceneTemplateCache(long arg0, String[] arg1) {
        // TODO behaviour
    }

    public static void clearAssignTemplateCache(long arg0, long arg1) {
        // TODO behaviour
    }

    public static void clearDistributeMapFromAllCache(long arg0, long arg1) {
        // TODO behaviour
    }

    public static Set<Long> getAssignTemplateOrgDataRange(Long arg0, Long arg1, Long arg2) {
        // TODO behaviour
        return null;
    }
}
