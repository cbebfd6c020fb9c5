// Stand-in for the host platform: string helpers.
package kd.bos.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringUtils {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null and for a value whose text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** True for null and for the text "null". */
    public static boolean isNull(String s) {
        return s == null || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String getEmpty() {
        return "";
    }

    /** The text of the value; "" for null. */
    public static String getStringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String deleteWhitespace(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Negative indexes count from the end; out-of-range indexes are clipped. */
    public static String substring(String s, int start) {
        return s == null ? null : substring(s, start, s.length());
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        int from = start < 0 ? Math.max(0, len + start) : Math.min(start, len);
        int to = end < 0 ? Math.max(0, len + end) : Math.min(end, len);
        return from >= to ? "" : s.substring(from, to);
    }

    /** True when the text is not empty and all its characters are digits. */
    public static boolean isNumeric(CharSequence s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String leftPad(String s, int size, String pad) {
        return pad(s, size, pad, true);
    }

    public static String rightPad(String s, int size, String pad) {
        return pad(s, size, pad, false);
    }

    private static String pad(String s, int size, String pad, boolean left) {
        if (s == null) {
            return null;
        }
        String p = isEmpty(pad) ? " " : pad;
        int missing = size - s.length();
        if (missing <= 0) {
            return s;
        }
        StringBuilder fill = new StringBuilder(missing);
        while (fill.length() < missing) {
            fill.append(p);
        }
        fill.setLength(missing);
        return left ? fill + s : s + fill;
    }

    public static String join(Collection<?> items, String separator) {
        return items == null ? null : join(items.toArray(), separator);
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /** Splits at the separator; with keepEmpty false, empty parts are left out. */
    public static String[] split(String s, boolean keepEmpty, char separator) {
        if (s == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == separator) {
                String part = s.substring(from, i);
                if (keepEmpty || !part.isEmpty()) {
                    parts.add(part);
                }
                from = i + 1;
            }
        }
        return parts.toArray(new String[0]);
    }
}
