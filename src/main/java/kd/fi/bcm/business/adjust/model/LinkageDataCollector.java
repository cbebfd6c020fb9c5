package kd.fi.bcm.business.adjust.model;

public class LinkageDataCollector {
    private Object sourceId2LinkageIdMap;

    public boolean createLinkageIsOk(long arg0) {
        // TODO behaviour
        return false;
    }

    public Object getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }
}
