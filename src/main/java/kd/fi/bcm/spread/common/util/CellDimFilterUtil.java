package kd.fi.bcm.spread.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class CellDimFilterUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void cellDimFilterBuild(kd.fi.bcm.spread.domain.view.SpreadManager p0) {
        
    }
}
