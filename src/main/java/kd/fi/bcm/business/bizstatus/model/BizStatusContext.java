package kd.fi.bcm.business.bizstatus.model;

public class BizStatusContext {
    private QueryStatusCommandInfo queryCommandInfo;

    public BizStatusContext(QueryStatusCommandInfo arg0) {
        this.queryCommandInfo = arg0;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }
}
