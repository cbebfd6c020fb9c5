package kd.fi.bcm.common.config;

// AUTO-SKELETON
import java.io.Serializable;

public class SceneSettingVo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String sceneNumber;
    private String setting;
    private String type;
    private long userId;
    private java.util.Date modifyTime;
    private int seq;

    public void setSceneNumber(String p0) {
        this.sceneNumber = p0;
    }

    public void setSetting(String p0) {
        this.setting = p0;
    }

    public String getType() {
        return type;
    }

    public String getSceneNumber() {
        return sceneNumber;
    }

    public String getSetting() {
        return setting;
    }

    public void setUserId(long p0) {
        this.userId = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }

    public long getUserId() {
        return userId;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setSeq(int p0) {
        this.seq = p0;
    }

    public void setType(String p0) {
        this.type = p0;
    }
}
