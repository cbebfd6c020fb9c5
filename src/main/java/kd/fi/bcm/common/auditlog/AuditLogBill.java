/*
 * Holds one audit log record as a plain serializable bean. Its fields are filled through setters
 * and read back through getters, with no checks, defaults or conversion in between. Every field
 * starts as null, so a reader must allow for any value that was never set. Each dimension member
 * is stored as a whole data object, one field per dimension, so readers take numbers or names from
 * those objects themselves.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** One audit log record of a cube cell change: who changed it, when, from where, the new value, and the member of each dimension (as the member's data object). */
public class AuditLogBill implements Serializable {

    /**
     * Fixed so that serialized records stay readable across builds as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Identifies the logged event; it is stored as given, with no format check.
     */
    private String eventId;
    /**
     * The user who made the change, kept as the user's data object rather than as an id.
     */
    private DynamicObject userDy;
    private String ip;
    /**
     * Kind of transaction as a free text code; nothing here restricts its values.
     */
    private String transactionType;
    /**
     * Time of the change. The Date is stored and returned by reference, so changing it from
     * outside also changes the record.
     */
    private Date operateTime;
    /**
     * Only the cell value after the change is kept; no field holds the value from before it.
     */
    private BigDecimal newValue;
    /**
     * From here on there is one member object per dimension of the changed cell. A null means that
     * dimension was not set for the record.
     */
    private DynamicObject entityDy;
    private DynamicObject accountDy;
    private DynamicObject scenarioDy;
    private DynamicObject yearDy;
    private DynamicObject periodDy;
    private DynamicObject processDy;
    private DynamicObject currencyDy;
    private DynamicObject auditTrailDy;
    private DynamicObject changeTypeDy;
    private DynamicObject internalCompanyDy;
    private DynamicObject dataSortDy;
    private DynamicObject multiGAAPDy;
    private DynamicObject myCompanyDy;
    /**
     * Six more member objects, c1Dy to c6Dy, are kept in the same way as the dimension fields
     * above.
     */
    private DynamicObject c1Dy;
    private DynamicObject c2Dy;
    private DynamicObject c3Dy;
    private DynamicObject c4Dy;
    private DynamicObject c5Dy;
    private DynamicObject c6Dy;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * Returns null when no value was set, so callers doing arithmetic with it must handle that
     * case.
     */
    public BigDecimal getNewValue() {
        return newValue;
    }

    public void setNewValue(BigDecimal newValue) {
        this.newValue = newValue;
    }

    /**
     * Returns the stored object unchanged; the other member getters below work the same way.
     */
    public DynamicObject getEntityDy() {
        return entityDy;
    }

    public void setEntityDy(DynamicObject entityDy) {
        this.entityDy = entityDy;
    }

    public DynamicObject getAccountDy() {
        return accountDy;
    }

    public void setAccountDy(DynamicObject accountDy) {
        this.accountDy = accountDy;
    }

    public DynamicObject getScenarioDy() {
        return scenarioDy;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public DynamicObject getYearDy() {
        return yearDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public DynamicObject getPeriodDy() {
        return periodDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public DynamicObject getProcessDy() {
        return processDy;
    }

    public void setProcessDy(DynamicObject processDy) {
        this.processDy = processDy;
    }

    public DynamicObject getCurrencyDy() {
        return currencyDy;
    }

    public void setCurrencyDy(DynamicObject currencyDy) {
        this.currencyDy = currencyDy;
    }

    public DynamicObject getAuditTrailDy() {
        return auditTrailDy;
    }

    public void setAuditTrailDy(DynamicObject auditTrailDy) {
        this.auditTrailDy = auditTrailDy;
    }

    public DynamicObject getChangeTypeDy() {
        return changeTypeDy;
    }

    public void setChangeTypeDy(DynamicObject changeTypeDy) {
        this.changeTypeDy = changeTypeDy;
    }

    public DynamicObject getInternalCompanyDy() {
        return internalCompanyDy;
    }

    public void setInternalCompanyDy(DynamicObject internalCompanyDy) {
        this.internalCompanyDy = internalCompanyDy;
    }

    public DynamicObject getDataSortDy() {
        return dataSortDy;
    }

    public void setDataSortDy(DynamicObject dataSortDy) {
        this.dataSortDy = dataSortDy;
    }

    public DynamicObject getMultiGAAPDy() {
        return multiGAAPDy;
    }

    public void setMultiGAAPDy(DynamicObject multiGAAPDy) {
        this.multiGAAPDy = multiGAAPDy;
    }

    public DynamicObject getMyCompanyDy() {
        return myCompanyDy;
    }

    public void setMyCompanyDy(DynamicObject myCompanyDy) {
        this.myCompanyDy = myCompanyDy;
    }

    public DynamicObject getC1Dy() {
        return c1Dy;
    }

    public void setC1Dy(DynamicObject c1Dy) {
        this.c1Dy = c1Dy;
    }

    public DynamicObject getC2Dy() {
        return c2Dy;
    }

    public void setC2Dy(DynamicObject c2Dy) {
        this.c2Dy = c2Dy;
    }

    public DynamicObject getC3Dy() {
        return c3Dy;
    }

    public void setC3Dy(DynamicObject c3Dy) {
        this.c3Dy = c3Dy;
    }

    public DynamicObject getC4Dy() {
        return c4Dy;
    }

    public void setC4Dy(DynamicObject c4Dy) {
        this.c4Dy = c4Dy;
    }

    public DynamicObject getC5Dy() {
        return c5Dy;
    }

    public void setC5Dy(DynamicObject c5Dy) {
        this.c5Dy = c5Dy;
    }

    public DynamicObject getC6Dy() {
        return c6Dy;
    }

    public void setC6Dy(DynamicObject c6Dy) {
        this.c6Dy = c6Dy;
    }
}
