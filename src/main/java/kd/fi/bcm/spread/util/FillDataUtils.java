package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class FillDataUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static java.util.List<kd.fi.bcm.spread.model.DimMember> getVirtualCurr(Long p0) {
        return null;
    }
}
