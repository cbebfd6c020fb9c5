package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ThreadCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void putCurrentAppId(kd.bos.form.IFormView p0) {
        
    }
}
