package kd.fi.bcm.common.auditlog;

// AUTO-SKELETON
import java.io.Serializable;

public class ESConnectHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static boolean isConnecting() {
        return false;
    }
}
