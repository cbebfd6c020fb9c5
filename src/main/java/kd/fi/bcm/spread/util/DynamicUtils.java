package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DynamicUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isDynamicReport(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return false;
    }

    public static boolean isDynamicReport(Object p0) {
        return false;
    }

    public static boolean isDirectHoriz(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return false;
    }

    public static boolean isExtOrFloatReport(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return false;
    }
}
