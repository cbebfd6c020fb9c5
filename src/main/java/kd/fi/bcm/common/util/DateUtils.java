package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/** Dates of the current month. */
public class DateUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The first day of the current month, at 00:00:00.000. */
    public static Date getThisMonthFirstDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(c);
        return c.getTime();
    }

    /** The last day of the current month, at 23:59:59.999. */
    public static Date getThisMonthEndDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    private static void startOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }
}
