package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class TemplateCatalog implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String name;
    private String number;
    private String longNumber;
    private int desq;
    private long parentId;
    private java.util.List<kd.fi.bcm.formplugin.excel.dto.ReportTemplate> templates;
    private java.util.List<kd.fi.bcm.formplugin.excel.dto.TemplateCatalog> childerns;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setLongNumber(String p0) {
        this.longNumber = p0;
    }

    public void setDesq(int p0) {
        this.desq = p0;
    }

    public void setParentId(long p0) {
        this.parentId = p0;
    }

    public void setTemplates(java.util.List<kd.fi.bcm.formplugin.excel.dto.ReportTemplate> p0) {
        this.templates = p0;
    }

    public long getId() {
        return id;
    }

    public void setChilderns(java.util.List<kd.fi.bcm.formplugin.excel.dto.TemplateCatalog> p0) {
        this.childerns = p0;
    }
}
