// Whole engine (the data collection engine (pulls source data into report cells)): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.datacollect;

// AUTO-SKELETON
import java.io.Serializable;

public class DataCollectService implements Serializable {

    private static final long serialVersionUID = 1L;

    public DataCollectService(kd.fi.bcm.spread.datacollect.DCContext p0) {
    }

    public DataCollectService() {
    }

    public void excute() {
        
    }
}
