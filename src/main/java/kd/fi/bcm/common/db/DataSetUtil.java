package kd.fi.bcm.common.db;

// AUTO-SKELETON
import java.io.Serializable;

public class DataSetUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void close(String p0) {
        
    }
}
