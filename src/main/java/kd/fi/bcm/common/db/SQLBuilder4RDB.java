package kd.fi.bcm.common.db;

// AUTO-SKELETON
import java.io.Serializable;

public class SQLBuilder4RDB implements Serializable {

    private static final long serialVersionUID = 1L;

    public void append(String p0) {
        
    }
}
