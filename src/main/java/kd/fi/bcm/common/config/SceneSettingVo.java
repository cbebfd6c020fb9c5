/*
 * Serializable value holder for one per-scenario setting row: the scenario number, its type and
 * setting codes, the row's order, and who last changed it and when. Accessors read or write their
 * fields directly without validation, so nulls pass through unchanged.
 */
package kd.fi.bcm.common.config;

import java.io.Serializable;
import java.util.Date;

/** A per-scenario setting row (type, setting, order), set by whom and when. */
public class SceneSettingVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sceneNumber;
    private String setting;
    private String type;
    /**
     * Primitive long, so an unset user reads as 0 rather than null.
     */
    private long userId;
    private Date modifyTime;
    /**
     * Row order, kept as a primitive int, so it defaults to 0 when never set.
     */
    private int seq;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public String getSetting() {
        return setting;
    }

    public void setSetting(String setting) {
        this.setting = setting;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
