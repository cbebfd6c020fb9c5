package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;

/** Conversion of stored cell values. */
public class TypeConversionUtils {

    /** The value as a BigDecimal: numbers and numeric text are converted, anything else is null. */
    public static BigDecimal objToBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
