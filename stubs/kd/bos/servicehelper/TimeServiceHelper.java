// Stand-in for the host platform: the server time (the machine's, or the one its operator sets: property stub.now 2026-12-15T10:00:00).
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        String now = System.getProperty("stub.now");
        return now == null ? new Date() : Timestamp.valueOf(now.replace('T', ' '));
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.setTime(now());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static String formatToday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(today());
    }

    public static Date getCurrentSystemTime() {
        return now();
    }

    public static Timestamp getTimeStamp() {
        return new Timestamp(now().getTime());
    }
}
