package kd.fi.bcm.common.convert;

// AUTO-SKELETON
import java.io.Serializable;

public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public ReportConvertParam(java.util.List<kd.fi.bcm.common.Pair<Long,String>> p0, String p1) {
    }

    public ReportConvertParam() {
    }

    public java.util.List<kd.fi.bcm.common.Pair<Long, String>> getCvtPath() {
        return null;
    }

    public Object getCvtScope() {
        return null;
    }
}
