package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class ISSchemesData implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private String name;
    private long parentId;
    private int importMode;
    private boolean isCateLog;
    private String issrc;
    private String istarg;
    private java.util.Date modifyTime;
    private String versionNumber;
    private String note;
    private java.util.Date effectiveDate;
    private java.util.Date expiringDate;
    private java.util.List<String> valideEntity;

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

    public void setImportMode(int p0) {
        this.importMode = p0;
    }

    public void setIsCateLog(boolean p0) {
        this.isCateLog = p0;
    }

    public void setIssrc(String p0) {
        this.issrc = p0;
    }

    public void setIstarg(String p0) {
        this.istarg = p0;
    }

    public void setModifyTime(java.util.Date p0) {
        this.modifyTime = p0;
    }

    public int getImportMode() {
        return importMode;
    }

    public void setVersionNumber(String p0) {
        this.versionNumber = p0;
    }

    public void setNote(String p0) {
        this.note = p0;
    }

    public void setEffectiveDate(java.util.Date p0) {
        this.effectiveDate = p0;
    }

    public void setExpiringDate(java.util.Date p0) {
        this.expiringDate = p0;
    }

    public long getId() {
        return id;
    }

    public java.util.List getAssignEntityList() {
        return null;
    }

    public void setValideEntity(java.util.List<String> p0) {
        this.valideEntity = p0;
    }
}
