package kd.fi.bcm.business.upgrade;

import java.util.Date;

import java.util.Map;

public class UpgradeContext {
    private Object modelId;
    private Map<String,Object> del_bps;

    public Object getModelId() {
        return modelId;
    }

    public Map<String,Object> getDel_bps() {
        return del_bps;
    }

    public UpgradeContext(String text, long modelId, Date date) {
        // PENDING ctor formplugin/model/ModelUpgradeLogPlugin.java:169
    }

}
