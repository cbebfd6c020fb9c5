package kd.fi.bcm.common.tab;

// AUTO-SKELETON
import java.io.Serializable;

public class TabUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void contructMultiTab(java.util.List<kd.fi.bcm.common.tab.AbstractTabInfo> p0, String p1, Object p2) {
        
    }
}
