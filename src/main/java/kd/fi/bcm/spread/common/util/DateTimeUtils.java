package kd.fi.bcm.spread.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DateTimeUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.Date parseStrDate(String p0) {
        return null;
    }

    public static Object convertToOADate(java.util.Date p0) {
        return null;
    }

    public static java.util.Date parseStrDate2(String p0) {
        return null;
    }

    public static java.util.Date parseStrDate3(String p0) {
        return null;
    }

    public static String format(java.util.Date p0, String p1) {
        return null;
    }

    public static String format(java.util.Date p0) {
        return null;
    }

    public static Object getOADateStr(String p0, Object p1) {
        return null;
    }

    public static Object getOADateStr(String p0, String p1) {
        return null;
    }

    public static int getYear(java.util.Date p0) {
        return 0;
    }

    public static int getMonth(java.util.Date p0) {
        return 0;
    }

    public static boolean isOADate(String p0) {
        return false;
    }

    public static Object formatDateToUTC(String p0) {
        return null;
    }

    public static Object parseDate(String p0, String p1) {
        return null;
    }

    public static Object defaultDateString(java.util.Date p0) {
        return null;
    }

    public static int getDay(java.util.Date p0) {
        return 0;
    }

    public static java.util.Date getDayBefore(java.util.Date p0) {
        return null;
    }

    public static boolean dayEquals(java.util.Date p0, java.util.Date p1) {
        return false;
    }

    public static Object getDayAround(java.util.Date p0, int p1) {
        return null;
    }

    public static Object parseUTC(Object p0) {
        return null;
    }
}
