package kd.fi.bcm.common.log;

// AUTO-SKELETON
import java.io.Serializable;

public class DebugHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void debugDataObjectType(String[] p0) {
        
    }
}
