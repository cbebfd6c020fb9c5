package kd.fi.bcm.common.log;

import java.io.Serializable;

/**
 * Debug switches of the application: extra logging, logging of data changes (DML), and of the
 * investment elimination.
 */
public class DebugSwitcher implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean debug_Log;
    private boolean debugDML;
    private boolean debug_InvElim;

    public boolean isDebug_Log() {
        return debug_Log;
    }

    public void setDebug_Log(boolean debugLog) {
        this.debug_Log = debugLog;
    }

    public boolean isDebugDML() {
        return debugDML;
    }

    public void setDebugDML(boolean debugDML) {
        this.debugDML = debugDML;
    }

    public boolean isDebug_InvElim() {
        return debug_InvElim;
    }

    public void setDebug_InvElim(boolean debugInvElim) {
        this.debug_InvElim = debugInvElim;
    }
}
