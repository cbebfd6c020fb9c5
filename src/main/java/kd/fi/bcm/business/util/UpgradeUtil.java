package kd.fi.bcm.business.util;

public class UpgradeUtil {
    public static boolean existPeriodInfoForModel(Long value) {
        // PENDING formplugin/selfdefine/CreateDynDimensionPlugin.java:122
        return false;
    }

}
