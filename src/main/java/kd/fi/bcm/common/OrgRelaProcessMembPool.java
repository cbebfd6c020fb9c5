package kd.fi.bcm.common;

// AUTO-SKELETON
import java.io.Serializable;

public class OrgRelaProcessMembPool implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isRelaProcess(String p0) {
        return false;
    }

    public static java.util.Set<String> getRelaProcessMembPool() {
        return null;
    }
}
