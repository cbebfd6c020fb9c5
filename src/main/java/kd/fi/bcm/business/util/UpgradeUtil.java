package kd.fi.bcm.business.util;

public class UpgradeUtil {
    public static boolean existPeriodInfoForModel(Long value) {
        // PENDING formplugin/selfdefine/CreateDynDimensionPlugin.java:122
        return false;
    }

    public static boolean existPeriodInfo(long modelId, String text) {
        // PENDING formplugin/dimensionnew/FYMemberEdit.java:62
        return false;
    }

}
