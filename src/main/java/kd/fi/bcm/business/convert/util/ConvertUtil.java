package kd.fi.bcm.business.convert.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.ExecuteContext;

/**
 * Conversions of ids held as strings or objects into longs.
 */
public class ConvertUtil {

    /**
     * Whether a conversion context was started from a report and has no conversion path to run
     * (nothing to exchange into another currency).
     */
    public static boolean checkFromReportAndNoExchange(ExecuteContext ctx) {
        return ctx.isFromRpt() && (ctx.getNowPaths() == null || ctx.getNowPaths().isEmpty());
    }

    /**
     * The long value of a string; 0 for null or blank text (callers unbox it, and the member delete reads 0 as no org
     * view picked: BasicValidator, a report app's manager showing no org view tree).
     */
    public static Long convertStrToLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0L;
        }
        return Long.valueOf(value.trim());
    }

    /** The long value of a number or of its text; null for null or blank text. */
    public static Long convertObjToLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value);
        return text.trim().isEmpty() ? null : convertStrToLong(text);
    }

    private static Set<Long> toLongs(Collection<?> values) {
        Set<Long> result = new LinkedHashSet<>(values.size() * 2);
        for (Object value : values) {
            Long l = convertObjToLong(value);
            if (l != null) {
                result.add(l);
            }
        }
        return result;
    }

    public static Set<Long> convertArrayToLong(Object[] values) {
        List<Object> list = new ArrayList<>(values.length);
        for (Object v : values) {
            list.add(v);
        }
        return toLongs(list);
    }

    public static Set<Long> convertListToLong(List<String> values) {
        return toLongs(values);
    }

    public static Set<Long> convertListToLong(Set<String> values) {
        return toLongs(values);
    }

    public static Set<Long> convertObjsToLongArray(List<String> values) {
        return toLongs(values);
    }

    public static List<Long> convertObjsToLongs(List<Object> values) {
        return new ArrayList<>(toLongs(values));
    }
}
