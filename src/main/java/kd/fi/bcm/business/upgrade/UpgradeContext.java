package kd.fi.bcm.business.upgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What an upgrade of a model from the old data structure works on: the model, the year the model
 * was enabled, and the old process, audit trail and currency members that are dropped (number to
 * id), which the upgrade services map to their new members.
 */
public class UpgradeContext {

    private final String modelNumber;

    private final long modelId;

    private final Date enableDate;

    private final Map<String, Long> delBps = new HashMap<>();

    public UpgradeContext(String modelNumber, long modelId, Date enableDate) {
        this.modelNumber = modelNumber;
        this.modelId = modelId;
        this.enableDate = enableDate;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    /** The old members that are dropped, by number. */
    public Map<String, Long> getDel_bps() {
        return delBps;
    }
}
