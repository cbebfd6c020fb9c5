package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DataConnectCacheUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void checkDataSource(String p0) {
        
    }
}
