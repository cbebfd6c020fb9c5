package kd.fi.bcm.common.log;

/**
 * The debug switches of this process, kept in memory (set on the debug switch form).
 */
public class DebugServiceHelper {

    private static volatile DebugSwitcher switcher = new DebugSwitcher();

    private DebugServiceHelper() {
    }

    public static DebugSwitcher getDebugSwitcher() {
        return switcher;
    }

    public static void saveDebugSwitcher(DebugSwitcher debugSwitcher) {
        switcher = debugSwitcher == null ? new DebugSwitcher() : debugSwitcher;
    }

    public static boolean isDebugModel() {
        return switcher.isDebug_Log();
    }

    public static boolean isDebugDML() {
        return switcher.isDebugDML();
    }

    public static boolean isDebugInvElim() {
        return switcher.isDebug_InvElim();
    }
}
