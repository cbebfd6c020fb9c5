package kd.fi.bcm.formplugin.report.floatreport;

// AUTO-SKELETON
import java.io.Serializable;

public class AutoFloatLogicImpl implements Serializable {

    private static final long serialVersionUID = 1L;
    private kd.fi.bcm.business.olap.IRelaMembSupplier periodSupplier;
    private long schemeId;
    public static boolean isRev;

    public AutoFloatLogicImpl(Object p0) {
    }

    public AutoFloatLogicImpl(Object p0, kd.bos.form.IFormView p1, boolean p2) {
    }

    public AutoFloatLogicImpl() {
    }

    public void setPeriodSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier p0) {
        this.periodSupplier = p0;
    }

    public void setSchemeId(long p0) {
        this.schemeId = p0;
    }

    public void autoFloat(boolean p0, boolean p1, String p2) {
        
    }

    public static void clearNoDataRC(kd.fi.bcm.spread.domain.view.SpreadManager p0, Object p1) {
        
    }

    public static Object getPageSizeSetting(long p0) {
        return null;
    }

    public static void setThreadPageSizeSetting(long p0, int p1) {
        
    }

    public void nextPageFloat(boolean p0, int p1, int p2) {
        
    }

    public Object getNextRangeModel() {
        return null;
    }

    public static class FMatchBaseInfo implements Serializable {

    }

    public static class FloatArea implements Serializable {

    }
}
