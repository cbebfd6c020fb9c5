package kd.fi.bcm.common.msservice;

// AUTO-SKELETON
import java.io.Serializable;

public class MsServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.Map<String, Object> invokeService(String p0, String p1, String p2, String p3, Object[] p4) {
        return null;
    }

    public static java.util.Map<String, Object> invokeService(String p0, String p1, String p2, String p3, String p4, String p5) {
        return null;
    }

    public static String invokeMcConvertService(String p0) {
        return null;
    }

    public static void invokeMcCalculateService(String p0) {
        
    }
}
