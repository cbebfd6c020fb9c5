package kd.fi.bcm.business.dimension.data;

public class DimensionMsgCache {
    private Object allDimensionMsg;

    public DimensionMsgCache(long arg0) {
    }

    public Object getAllDimensionMsg() {
        return allDimensionMsg;
    }

    public long getDimId(String arg0) {
        // TODO behaviour
        return 0;
    }

    public String getNUmberById(long arg0) {
        // TODO behaviour
        return null;
    }

    public Object getName(String arg0) {
        // TODO behaviour
        return null;
    }

    public boolean getSeq(String arg0) {
        // TODO behaviour
        return false;
    }
}
