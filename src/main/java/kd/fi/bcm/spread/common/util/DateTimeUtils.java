package kd.fi.bcm.spread.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates of spread cells. The client spread holds dates as OLE automation dates ("/OADate(n)/", n
 * the days since 1899-12-30 with the time as fraction); texts are read in the usual formats.
 */
public class DateTimeUtils {

    private static final Pattern OA_DATE = Pattern.compile("^/OADate\\(([-0-9.Ee]+)\\)/$");
    private static final long OA_EPOCH_MILLIS = -2209161600000L;
    private static final long DAY_MILLIS = 86400000L;

    private DateTimeUtils() {
    }

    private static Date tryParse(String text, String... patterns) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    /**
     * A date of "yyyy-MM-dd", "yyyy/MM/dd" (each with an optional time) or an OA date; null for null.
     * Throws ParseException when the text fits none, so callers can try the next family of formats.
     */
    public static Date parseStrDate(String text) throws ParseException {
        if (isOADate(text)) {
            return parseUTC(formatDateToUTC(text));
        }
        return parseOrThrow(text, "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd");
    }

    /** A date of "yyyyMMdd" or "yyyy.MM.dd"; null for null; ParseException when none fits. */
    public static Date parseStrDate2(String text) throws ParseException {
        return parseOrThrow(text, "yyyyMMdd", "yyyy.MM.dd");
    }

    /** A date of "yyyy年MM月dd日" (also "yyyy年M月d日"); null for null; ParseException when none fits. */
    public static Date parseStrDate3(String text) throws ParseException {
        return parseOrThrow(text, "yyyy年MM月dd日", "yyyy年M月d日");
    }

    private static Date parseOrThrow(String text, String... patterns) throws ParseException {
        Date d = tryParse(text, patterns);
        if (d == null && text != null) {
            throw new ParseException("Unparseable date: \"" + text + "\"", 0);
        }
        return d;
    }

    public static Date parseDate(String text, String pattern) {
        return tryParse(text, pattern);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd". */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String defaultDateString(Date date) {
        return format(date);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static int getYear(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return cal(date).get(Calendar.DAY_OF_MONTH);
    }

    public static Date getDayBefore(Date date) {
        return getDayAround(date, -1);
    }

    /** The date moved by the number of days. */
    public static Date getDayAround(Date date, int days) {
        Calendar c = cal(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** Whether both dates fall on the same day (both null counts as equal). */
    public static boolean dayEquals(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return format(a).equals(format(b));
    }

    public static boolean isOADate(String text) {
        return text != null && OA_DATE.matcher(text.trim()).matches();
    }

    /** The OA date text of the date (its local day and time). */
    public static String convertToOADate(Date date) {
        if (date == null) {
            return null;
        }
        long local = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
        BigDecimal days = BigDecimal.valueOf(local - OA_EPOCH_MILLIS).divide(BigDecimal.valueOf(DAY_MILLIS), 8,
            BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        return "/OADate(" + days.toPlainString() + ")/";
    }

    /** The OA date text of a date text; the default when the text is no date. */
    public static String getOADateStr(String text, String defaultValue) {
        Date d;
        try {
            d = parseStrDate(text);
        } catch (ParseException e) {
            d = null;
        }
        return d == null ? defaultValue : convertToOADate(d);
    }

    /** The local milliseconds of an OA date text (null when it is none). */
    public static Long formatDateToUTC(String oaDate) {
        if (oaDate == null) {
            return null;
        }
        Matcher m = OA_DATE.matcher(oaDate.trim());
        if (!m.matches()) {
            return null;
        }
        double days = Double.parseDouble(m.group(1));
        return OA_EPOCH_MILLIS + Math.round(days * DAY_MILLIS);
    }

    /** The date of local milliseconds (as given by {@link #formatDateToUTC(String)}). */
    public static Date parseUTC(Object localMillis) {
        if (localMillis == null) {
            return null;
        }
        long local = ((Number) localMillis).longValue();
        return new Date(local - TimeZone.getDefault().getOffset(local));
    }
}
