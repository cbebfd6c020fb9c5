package kd.fi.bcm.common.log;

// AUTO-SKELETON
import java.io.Serializable;

public class DebugServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.log.DebugSwitcher getDebugSwitcher() {
        return null;
    }

    public static void saveDebugSwitcher(kd.fi.bcm.common.log.DebugSwitcher p0) {
        
    }

    public static boolean isDebugModel() {
        return false;
    }

    public static boolean isDebugDML() {
        return false;
    }

    public static boolean isDebugInvElim() {
        return false;
    }
}
