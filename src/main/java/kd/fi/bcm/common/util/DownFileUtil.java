package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DownFileUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void authorizedDownLoadFileUrl4CM(String p0, String p1) {
        
    }

    public static java.io.File downloadFile(java.io.InputStream p0) {
        return null;
    }
}
