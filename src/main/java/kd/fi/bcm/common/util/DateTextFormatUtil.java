package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DateTextFormatUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object getFormatDateTime(Object p0) {
        return null;
    }
}
