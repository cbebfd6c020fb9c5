package kd.fi.bcm.business.adjust.model;

import java.util.Map;

public class LinkageDataCollector {
    private Map<Long,Long> sourceId2LinkageIdMap;

    public LinkageDataCollector() {
    }

    /** sourceId2LinkageIdMap: source adjustment id -> its linkage adjustment id, for the linkages made complete. */
    public LinkageDataCollector(Map<Long,Long> sourceId2LinkageIdMap) {
        this.sourceId2LinkageIdMap = sourceId2LinkageIdMap;
    }

    public boolean createLinkageIsOk(long newSourceid) {
        // A linkage was created for the source adjustment when it has a linkage id recorded.
        return sourceId2LinkageIdMap != null && sourceId2LinkageIdMap.get(newSourceid) != null;
    }

    public Map<Long,Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }
}
