package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.math.BigDecimal;

/** Compares cell values. */
public class CheckValueUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether two cell values are the same: null and blank text are the same (an empty cell); numbers
     * (and numeric text) compare by value, so 1 and 1.00 are the same; anything else by its text.
     */
    public static boolean compareObject(Object a, Object b) {
        boolean aEmpty = a == null || a.toString().trim().isEmpty();
        boolean bEmpty = b == null || b.toString().trim().isEmpty();
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof CharSequence) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
