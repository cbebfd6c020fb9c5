package kd.fi.bcm.spread.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Kinds of report spreads.
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /** Whether the report has floating rows or columns. */
    public static boolean isDynamicReport(SpreadManager sm) {
        return sm != null && sm.hasFloat();
    }

    public static boolean isDynamicReport(Object sm) {
        return sm instanceof SpreadManager && isDynamicReport((SpreadManager) sm);
    }

    /** Whether the report's areas float left to right. */
    public static boolean isDirectHoriz(SpreadManager sm) {
        return sm != null && sm.isHorizon() == 1;
    }

    /** Whether the report has extended data areas or floating parts. */
    public static boolean isExtOrFloatReport(SpreadManager sm) {
        return sm != null && (sm.isExtReport() || sm.hasFloat());
    }
}
