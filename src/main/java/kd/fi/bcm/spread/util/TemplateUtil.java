package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class TemplateUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<Long> getMemberAddOfIds(long p0) {
        return null;
    }
}
