// Stand-in for the host platform: converts trace ids between numbers and hex text.
package kd.bos.trace.util;

public class TraceIdUtil {
    public static String idToHex(long id) {
        return Long.toHexString(id);
    }

    public static long hexToId(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
