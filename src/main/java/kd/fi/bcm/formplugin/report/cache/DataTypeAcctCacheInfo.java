package kd.fi.bcm.formplugin.report.cache;

// AUTO-SKELETON
import java.io.Serializable;

public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public DataTypeAcctCacheInfo(long p0, String p1, String p2) {
    }

    public DataTypeAcctCacheInfo() {
    }

    public Object getMemberDataTypeEnum(String p0, String p1) {
        return null;
    }
}
