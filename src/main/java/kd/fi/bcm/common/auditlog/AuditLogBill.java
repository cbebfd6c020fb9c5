package kd.fi.bcm.common.auditlog;

// AUTO-SKELETON
import java.io.Serializable;

public class AuditLogBill implements Serializable {

    private static final long serialVersionUID = 1L;

    public Object getEventId() {
        return null;
    }

    public Object getUserDy() {
        return null;
    }

    public Object getIp() {
        return null;
    }

    public Object getTransactionType() {
        return null;
    }

    public Object getOperateTime() {
        return null;
    }

    public Object getNewValue() {
        return null;
    }

    public Object getEntityDy() {
        return null;
    }

    public Object getAccountDy() {
        return null;
    }

    public Object getScenarioDy() {
        return null;
    }

    public Object getYearDy() {
        return null;
    }

    public Object getPeriodDy() {
        return null;
    }

    public Object getProcessDy() {
        return null;
    }

    public Object getCurrencyDy() {
        return null;
    }

    public Object getAuditTrailDy() {
        return null;
    }

    public Object getChangeTypeDy() {
        return null;
    }

    public Object getInternalCompanyDy() {
        return null;
    }

    public Object getDataSortDy() {
        return null;
    }

    public Object getMultiGAAPDy() {
        return null;
    }

    public Object getMyCompanyDy() {
        return null;
    }

    public Object getC1Dy() {
        return null;
    }

    public Object getC2Dy() {
        return null;
    }

    public Object getC3Dy() {
        return null;
    }

    public Object getC4Dy() {
        return null;
    }

    public Object getC5Dy() {
        return null;
    }

    public Object getC6Dy() {
        return null;
    }
}
