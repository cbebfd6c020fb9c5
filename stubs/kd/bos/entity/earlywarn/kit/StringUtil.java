// Stand-in for the host platform: text helpers.
package kd.bos.entity.earlywarn.kit;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }
}
