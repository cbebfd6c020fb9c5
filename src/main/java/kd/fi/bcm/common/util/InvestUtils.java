package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class InvestUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Double convertToDouble(Object p0) {
        return null;
    }

    public static Double convertToDouble(Double p0) {
        return null;
    }

    public static java.math.BigDecimal convertToBigDecimal(Object p0) {
        return null;
    }

    public static java.math.BigDecimal convertToBigDecimal(String p0) {
        return null;
    }

    public static java.math.BigDecimal convertToBigDecimal(Double p0) {
        return null;
    }

    public static Integer convertToInteger(Object p0, int p1) {
        return null;
    }

    public static boolean isNullDouble(Double p0) {
        return false;
    }

    public static boolean checkAmountOutOfRange(java.math.BigDecimal p0) {
        return false;
    }

    public static void updateInvChangeStatus(long p0, kd.bos.dataentity.entity.DynamicObject[] p1) {
        
    }
}
