package kd.fi.bcm.common.constant.invest;

// AUTO-SKELETON
import java.io.Serializable;

public class InvestConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.util.List INV_CHANGE_CASE_SRCDIM_CHARGEAGAINST_PROCESS = null;

    public static int getSheetHeadLength(String p0) {
        return 0;
    }

    public static java.util.List getInvSheetHead() {
        return null;
    }
}
