package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of ids (which arrive as strings, numbers or nothing) to longs.
 */
public class LongUtil {

    private LongUtil() {
    }

    /** The value as a Long; null, blank or non-numeric values give 0. */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        if (s.isEmpty() || "null".equalsIgnoreCase(s)) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    /** Whether the value is a usable id: a number other than 0. */
    public static boolean isvalidLong(Object value) {
        return toLong(value) != 0L;
    }

    public static List<Long> toLongList(Collection<?> values) {
        List<Long> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object v : values) {
                result.add(toLong(v));
            }
        }
        return result;
    }

    public static List<Long> toLongList(Object[] values) {
        List<Long> result = new ArrayList<>(values == null ? 0 : values.length);
        if (values != null) {
            for (Object v : values) {
                result.add(toLong(v));
            }
        }
        return result;
    }
}
