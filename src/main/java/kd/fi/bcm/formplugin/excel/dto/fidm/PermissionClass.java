package kd.fi.bcm.formplugin.excel.dto.fidm;

// AUTO-SKELETON
import java.io.Serializable;

public class PermissionClass implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String remark;
    private String modifier;
    private java.util.Date modifyTime;
    private boolean hasRight;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setRemark(String p0) {
        this.remark = p0;
    }

    public void setModifier(String p0) {
        this.modifier = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }

    public void setHasRight(boolean p0) {
        this.hasRight = p0;
    }

    public long getId() {
        return id;
    }
}
