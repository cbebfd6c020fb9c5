package kd.fi.bcm.business.dimension.data;

public class MemberMsgCache {
    private boolean idAsKey;
    private String customKey;

    public MemberMsgCache(long arg0) {
    }

    public void addCustomFilter(String arg0, Object arg1) {
        // TODO behaviour
    }

    public void cacheOthersDimMem(String arg0, Object arg1) {
        // TODO behaviour
    }

    public Object getMsg(String arg0, long arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public Object getMsg(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public void setCustomKey(String customKey) {
        this.customKey = customKey;
    }

    public void setFilter(String arg0, String arg1, Object arg2) {
        // TODO behaviour
    }

    public void setIdAsKey(boolean idAsKey) {
        this.idAsKey = idAsKey;
    }

    public void setSelectfiled(String arg0, String arg1) {
        // TODO behaviour
    }
}
