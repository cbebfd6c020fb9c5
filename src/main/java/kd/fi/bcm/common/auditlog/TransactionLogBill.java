/*
 * Holds one transaction log record as a plain serializable bean. Each field is set and read
 * through a matching setter and getter with no checks, so any field that was never set stays null.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** One key transaction log record: who ran which operation (type code and operation key), its status name, when it began and ended and how long it took (ms). */
public class TransactionLogBill implements Serializable {

    private static final long serialVersionUID = 1L;
    private DynamicObject user;
    private String ip;
    private String operateType;
    private String operate;
    private String status;
    /**
     * The begin and end times are stored by reference: the setters keep the caller's Date objects,
     * not copies.
     */
    private Date operateBeginTime;
    private Date operateEndTime;
    /**
     * Duration as a boxed Long, so it can be null. Nothing here derives it from the begin and end
     * times, so the three values may disagree if they are set separately.
     */
    private Long costtime;

    public DynamicObject getUser() {
        return user;
    }

    public void setUser(DynamicObject user) {
        this.user = user;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getOperateBeginTime() {
        return operateBeginTime;
    }

    public void setOperateBeginTime(Date operateBeginTime) {
        this.operateBeginTime = operateBeginTime;
    }

    public Date getOperateEndTime() {
        return operateEndTime;
    }

    public void setOperateEndTime(Date operateEndTime) {
        this.operateEndTime = operateEndTime;
    }

    /**
     * Unboxing the result into a long throws when no duration was set.
     */
    public Long getCosttime() {
        return costtime;
    }

    public void setCosttime(Long costtime) {
        this.costtime = costtime;
    }
}
