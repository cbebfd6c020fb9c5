// Whole engine (the data collection service): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class DataCollectServiceHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void excuteDataCollect(Object p0, kd.fi.bcm.business.model.DataCollectModel p1, boolean p2) {
        
    }

    public static kd.bos.dataentity.entity.DynamicObject getLog(kd.fi.bcm.business.model.DataCollectModel p0, String p1) {
        return null;
    }

    public static kd.bos.dataentity.entity.DynamicObject getLog(String p0, Long p1, Long p2, Integer p3, Long p4, Long p5, Long p6, Long p7, String p8, String p9) {
        return null;
    }
}
