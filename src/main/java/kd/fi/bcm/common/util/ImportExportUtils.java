package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ImportExportUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public ImportExportUtils(long p0) {
    }

    public ImportExportUtils() {
    }

    public Object cutDimStr(String p0, java.util.Map<Long,java.util.Map<Long,java.util.Map<String,Object>>> p1) {
        return null;
    }
}
