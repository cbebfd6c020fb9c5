/*
 * Serializable value holder for one same-period-last-year setting: the scenario, the current
 * period, the period it is compared with, and the user id and time of the last change. Each
 * accessor reads or writes its field directly without checks, so nulls pass through unchanged.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;
import java.util.Date;

/** A same-period-last-year setting of a scenario: which period is compared with which, set by whom and when. */
public class SamePeriodLastYearVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sceario;
    private String currentPeriod;
    private String exchangePeriod;
    /**
     * Primitive long, so an unset user reads as 0 rather than null.
     */
    private long userId;
    private Date modifyTime;

    public String getSceario() {
        return sceario;
    }

    public void setSceario(String sceario) {
        this.sceario = sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(String currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public void setExchangePeriod(String exchangePeriod) {
        this.exchangePeriod = exchangePeriod;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
