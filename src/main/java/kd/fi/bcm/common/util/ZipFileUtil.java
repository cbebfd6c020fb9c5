package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ZipFileUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static String unzipByPwd(String p0, kd.bos.zip.ZipFile p1, String p2) {
        return null;
    }

    public static void unzipOfApa(String p0, String p1) {
        
    }

    public static void zip(String p0, String p1) {
        
    }

    public static java.io.File zipByPwd(String p0, String p1, String p2) {
        return null;
    }
}
