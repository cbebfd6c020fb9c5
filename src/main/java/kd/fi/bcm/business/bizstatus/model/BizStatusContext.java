package kd.fi.bcm.business.bizstatus.model;

public class BizStatusContext {
    private QueryStatusCommandInfo queryCommandInfo;

    public BizStatusContext(QueryStatusCommandInfo commandInfo) {
        this.queryCommandInfo = commandInfo;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryCommandInfo;
    }
}
