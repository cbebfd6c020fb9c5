package kd.fi.bcm.common.auditlog;

// AUTO-SKELETON
import java.io.Serializable;

public class TransactionLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object getUser() {
        return null;
    }

    public Object getIp() {
        return null;
    }

    public Object getOperateType() {
        return null;
    }

    public Object getOperate() {
        return null;
    }

    public Object getStatus() {
        return null;
    }

    public Object getOperateBeginTime() {
        return null;
    }

    public Object getOperateEndTime() {
        return null;
    }

    public Object getCosttime() {
        return null;
    }
}
