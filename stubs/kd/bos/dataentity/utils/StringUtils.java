// Stand-in for the host platform: text helpers.
package kd.bos.dataentity.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] values, String separator) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (values[i] != null) {
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    public static String substring(String s, int start) {
        if (s == null) {
            return null;
        }
        if (start < 0) {
            start = Math.max(0, s.length() + start);
        }
        return start >= s.length() ? "" : s.substring(start);
    }

    public static String substringAfterLast(String s, String separator) {
        if (isEmpty(s) || isEmpty(separator)) {
            return "";
        }
        int i = s.lastIndexOf(separator);
        return i < 0 || i == s.length() - separator.length() ? "" : s.substring(i + separator.length());
    }
}
