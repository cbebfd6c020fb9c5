package kd.fi.bcm.common.datatypeutil;

// AUTO-SKELETON
import java.io.Serializable;

public class DataTypeConvertUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<Long> convert(java.util.List<String> p0) {
        return null;
    }

    public static java.util.List<Long> convert(java.util.Set<String> p0) {
        return null;
    }
}
