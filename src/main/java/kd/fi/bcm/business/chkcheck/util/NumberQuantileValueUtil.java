/*
 * Formats numeric text with comma thousands separators. parse turns the text into a BigDecimal,
 * change2QuantileValue formats it keeping its decimals, and change2QuantileValueNoEndZero strips
 * trailing zeros before handing the result back to change2QuantileValue.
 */
package kd.fi.bcm.business.chkcheck.util;

public class NumberQuantileValueUtil {

    public static String change2QuantileValue(String number) {
        // The number written with thousands separators, its decimals kept ("-1234567.50" -> "-1,234,567.50");
        // text that is not a number comes back unchanged.
        java.math.BigDecimal value = parse(number);
        if (value == null) {
            return number;
        }
        // Locale.ROOT keeps comma grouping and a dot decimal separator whatever the server locale.
        java.text.DecimalFormat format = new java.text.DecimalFormat("#,##0", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));
        // Setting the fraction digits from the scale keeps "12.30" at two decimals, and a negative
        // scale counts as zero.
        int scale = Math.max(0, value.scale());
        format.setMinimumFractionDigits(scale);
        format.setMaximumFractionDigits(scale);
        return format.format(value);
    }

    private static java.math.BigDecimal parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Commas are removed first, so already formatted text such as "1,234.5" parses again.
            return new java.math.BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Object change2QuantileValueNoEndZero(String number) {
        // As change2QuantileValue, without trailing zeros of the decimals ("1234.500" -> "1,234.5").
        java.math.BigDecimal value = parse(number);
        if (value == null) {
            return number;
        }
        java.math.BigDecimal stripped = value.stripTrailingZeros();
        // Stripping 1200 gives 1.2E+3 with scale -2, and setScale(0) turns it back into 1200,
        // which formats as "1,200".
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return change2QuantileValue(stripped.toPlainString());
    }
}
