package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class GZIPUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object uncompress(byte[] p0) {
        return null;
    }

    public static Object compress(String p0) {
        return null;
    }
}
