package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DynUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Long getBaseId(kd.bos.dataentity.entity.DynamicObject p0, String p1) {
        return null;
    }

    public static Object joinString(String p0, String p1, java.util.List<kd.bos.dataentity.entity.DynamicObject> p2) {
        return null;
    }

    public static Object joinString(String p0, String p1, kd.bos.dataentity.entity.DynamicObjectCollection p2) {
        return null;
    }

    public static void formatNumber(kd.bos.entity.datamodel.events.PackageDataEvent p0) {
        
    }
}
