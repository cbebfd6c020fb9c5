package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class ReportSourceUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static long getSource(String p0, java.util.Map<String,String> p1) {
        return 0;
    }
}
