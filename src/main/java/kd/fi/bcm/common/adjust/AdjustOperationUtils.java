package kd.fi.bcm.common.adjust;

// AUTO-SKELETON
import java.io.Serializable;

public class AdjustOperationUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object handleSummoney(java.math.BigDecimal p0, java.math.BigDecimal p1) {
        return null;
    }
}
