package kd.fi.bcm.business.bizstatus.model;

public class BizStatusContext {
    private Object queryCommandInfo;

    public BizStatusContext(QueryStatusCommandInfo arg0) {
    }

    public Object getQueryCommandInfo() {
        return queryCommandInfo;
    }
}
