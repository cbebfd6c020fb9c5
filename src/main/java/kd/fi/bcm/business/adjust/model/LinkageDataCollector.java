package kd.fi.bcm.business.adjust.model;

import java.util.Map;

public class LinkageDataCollector {
    private Map<Long,Long> sourceId2LinkageIdMap;

    public boolean createLinkageIsOk(long arg0) {
        // TODO behaviour
        return false;
    }

    public Map<Long,Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }
}
