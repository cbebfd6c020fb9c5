package kd.fi.bcm.business.model;

public class FilterOrgStructParam {
    public static final Object FROM_CHECKELIM = null; // TODO value
    public static final Object FROM_REPORT_SAME = null; // TODO value
    public static final Object FROM_TASK = null; // TODO value
    private Object from;
    private Object modelId;
    private boolean checkStructInfo;

    public FilterOrgStructParam(long arg0, long arg1, long arg2, long arg3) {
    }

    public FilterOrgStructParam(long arg0, long arg1, String arg2, long arg3) {
    }

    public FilterOrgStructParam(long arg0, long arg1, boolean arg2, long arg3) {
    }

    public FilterOrgStructParam(boolean arg0, boolean arg1, boolean arg2, boolean arg3) {
    }

    public FilterOrgStructParam(long arg0, long arg1, long arg2, long arg3, boolean arg4, boolean arg5) {
    }

    public Object getModelId() {
        return modelId;
    }

    public void setCheckStructInfo(boolean checkStructInfo) {
        this.checkStructInfo = checkStructInfo;
    }

    public void setFrom(Object from) {
        this.from = from;
    }
}
