package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DateUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object getThisMonthFirstDay() {
        return null;
    }

    public static Object getThisMonthEndDay() {
        return null;
    }
}
