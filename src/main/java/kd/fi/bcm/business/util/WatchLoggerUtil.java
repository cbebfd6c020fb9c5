package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;


public class WatchLoggerUtil {

    public static boolean isDebug() {
        // PENDING formplugin/mergecontrol/ShowMessagePlugin.java:28
        return false;
    }

    public static void debug(WatchLogger watchLogger, String text) {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:233; formplugin/intergration/util/ISSchemeDataCollectHelper.java:244
    }

    public static void debugEnd(WatchLogger log, String text) {
        // PENDING formplugin/intergration/util/ISSchemeDataCollectHelper.java:113; formplugin/intergration/util/ISSchemeDataCollectHelper.java:128
    }

}
