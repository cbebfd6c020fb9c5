// Whole engine (the per-organisation data collection engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class OrgDataCollectService implements Serializable {

    private static final long serialVersionUID = 1L;

    public OrgDataCollectService(kd.fi.bcm.spread.datacollect.OrgDCContext p0) {
    }

    public OrgDataCollectService() {
    }

    public Object excute() {
        return null;
    }
}
