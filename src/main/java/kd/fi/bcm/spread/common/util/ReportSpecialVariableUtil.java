package kd.fi.bcm.spread.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ReportSpecialVariableUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isAllowClearCellVaue(kd.fi.bcm.spread.domain.Cell p0) {
        return false;
    }

    public static kd.fi.bcm.business.olap.IRelaMembSupplier getPeriodSupplierFromSm(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return null;
    }

    public static void cachePeriodSupplier(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.business.olap.IRelaMembSupplier p1) {
        
    }

    public static void dealSpecialPeriodOrFyForSm(kd.fi.bcm.spread.domain.view.SpreadManager p0, Object p1, kd.fi.bcm.common.util.RangeModel p2) {
        
    }

    public static boolean hasLastPeriodVar(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        return false;
    }

    public static boolean isPageAndViewFilterForFp(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1) {
        return false;
    }

    public static String getRealMemNumber(String p0, String p1, boolean p2, kd.fi.bcm.business.olap.IRelaMembSupplier p3) {
        return null;
    }
}
