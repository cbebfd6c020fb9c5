package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class AdjustControlConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static Object ReportPage;

    public static boolean isBtnDataPermControl(Object p0, String p1) {
        return false;
    }
}
