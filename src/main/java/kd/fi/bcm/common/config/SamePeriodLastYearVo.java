package kd.fi.bcm.common.config;

// AUTO-SKELETON
import java.io.Serializable;

public class SamePeriodLastYearVo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String sceario;
    private String currentPeriod;
    private String exchangePeriod;
    private long userId;
    private java.util.Date modifyTime;

    public String getSceario() {
        return sceario;
    }

    public String getCurrentPeriod() {
        return currentPeriod;
    }

    public String getExchangePeriod() {
        return exchangePeriod;
    }

    public long getUserId() {
        return userId;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setSceario(String p0) {
        this.sceario = p0;
    }

    public void setCurrentPeriod(String p0) {
        this.currentPeriod = p0;
    }

    public void setExchangePeriod(String p0) {
        this.exchangePeriod = p0;
    }

    public void setUserId(long p0) {
        this.userId = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }
}
