package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class FormulaMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String getProcessMseeage() {
        return null;
    }

    public static String getAuditTrailMseeage() {
        return null;
    }

    public static String getDetailMseeage() {
        return null;
    }
}
