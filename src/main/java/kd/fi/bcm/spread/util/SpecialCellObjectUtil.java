package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class SpecialCellObjectUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void addHideMembers(kd.fi.bcm.spread.domain.Cell p0, kd.fi.bcm.spread.model.DimMember p1) {
        
    }

    public static java.util.List<kd.fi.bcm.spread.model.IDimMember> getHideMembers(kd.fi.bcm.spread.domain.Cell p0) {
        return null;
    }
}
