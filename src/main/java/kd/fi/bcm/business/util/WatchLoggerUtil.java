package kd.fi.bcm.business.util;

import kd.fi.bcm.common.log.WatchLogger;

/**
 * Debug logging with elapsed times, switched on by the system property bcm.watchlog.debug=true;
 * when off, nothing is logged.
 */
public class WatchLoggerUtil {

    public static boolean isDebug() {
        return Boolean.parseBoolean(System.getProperty("bcm.watchlog.debug", "false"));
    }

    /** Logs the message with the time since the logger's watch started. */
    public static void debug(WatchLogger watchLogger, String text) {
        if (isDebug() && watchLogger != null) {
            watchLogger.info(text);
        }
    }

    /** Logs the message with the total time and ends the watch. */
    public static void debugEnd(WatchLogger log, String text) {
        if (isDebug() && log != null) {
            log.infoEnd(text);
        }
    }
}
