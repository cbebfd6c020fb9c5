package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CellColorRangeUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object addColorLockCell(java.util.Map<String,java.util.List<String>> p0, Object p1, int p2, int p3) {
        return null;
    }

    public static java.util.List<kd.fi.bcm.common.util.CellColorRange> mergeCell(java.util.List<String> p0) {
        return null;
    }
}
