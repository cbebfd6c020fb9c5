package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class OlapEnhancementHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isCubeEnableAudit(String p0) {
        return false;
    }

    public static void updateCubeEnableAudit(String p0, Boolean p1) {
        
    }
}
