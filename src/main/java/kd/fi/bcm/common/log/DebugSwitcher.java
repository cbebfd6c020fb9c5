package kd.fi.bcm.common.log;

// AUTO-SKELETON
import java.io.Serializable;

public class DebugSwitcher implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean debug_InvElim;
    private boolean debug_Log;
    private boolean debugDML;

    public boolean isDebug_InvElim() {
        return debug_InvElim;
    }

    public boolean isDebug_Log() {
        return debug_Log;
    }

    public boolean isDebugDML() {
        return debugDML;
    }

    public void setDebug_InvElim(boolean p0) {
        this.debug_InvElim = p0;
    }

    public void setDebug_Log(boolean p0) {
        this.debug_Log = p0;
    }

    public void setDebugDML(boolean p0) {
        this.debugDML = p0;
    }
}
