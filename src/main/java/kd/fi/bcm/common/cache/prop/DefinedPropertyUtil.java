package kd.fi.bcm.common.cache.prop;

// AUTO-SKELETON
import java.io.Serializable;

public class DefinedPropertyUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<String> getDefinedProperty(Long p0) {
        return null;
    }

    public static java.util.List<String> getDefinedProperty(long p0) {
        return null;
    }
}
