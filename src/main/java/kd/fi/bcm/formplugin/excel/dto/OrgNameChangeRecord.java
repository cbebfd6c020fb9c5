package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class OrgNameChangeRecord implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.Date effdate;
    private java.util.Date expdate;
    private String name;
    private String simpleName;
    private Integer seq;
    private Long entryId;
    private Long orgId;
    private Long modelId;

    public void setEffdate(java.util.Date p0) {
        this.effdate = p0;
    }

    public void setExpdate(java.util.Date p0) {
        this.expdate = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setSimpleName(String p0) {
        this.simpleName = p0;
    }

    public void setSeq(Integer p0) {
        this.seq = p0;
    }

    public void setEntryId(Long p0) {
        this.entryId = p0;
    }

    public void setOrgId(Long p0) {
        this.orgId = p0;
    }

    public void setModelId(Long p0) {
        this.modelId = p0;
    }
}
