package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class CslScheme implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String name;
    private long parentId;
    private boolean leaf;
    private int level;
    private java.util.Date modifyTime;
    private String description;
    private boolean effectiveStatus;
    private boolean legalOrgView;
    private boolean enable;
    private int nodeType;
    private String longNumber;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setParentId(long p0) {
        this.parentId = p0;
    }

    public void setLeaf(boolean p0) {
        this.leaf = p0;
    }

    public void setLevel(int p0) {
        this.level = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }

    public void setDescription(String p0) {
        this.description = p0;
    }

    public void setEffectiveStatus(boolean p0) {
        this.effectiveStatus = p0;
    }

    public void setLegalOrgView(boolean p0) {
        this.legalOrgView = p0;
    }

    public void setEnable(boolean p0) {
        this.enable = p0;
    }

    public void setNodeType(int p0) {
        this.nodeType = p0;
    }

    public void setLongNumber(String p0) {
        this.longNumber = p0;
    }
}
