/*
 * Forms a tree of report template catalogs. Each node holds its own templates and its child
 * catalogs in childerns, plus a parentId pointing back up, so the tree can be walked down through
 * the lists or up through the ids. Both lists are null until set, so a walker must treat null as
 * no children or no templates.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.List;

/** A report template catalog node with its templates and child catalogs, for the Excel add-in. */
public class TemplateCatalog implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String number;
    private String longNumber;
    /**
     * Stored as given. No method here sorts templates or childerns by it.
     */
    private int desq;
    private long parentId;
    private List<ReportTemplate> templates;
    /**
     * Each child has the same type, so catalogs nest to any depth, and serializing a node also
     * serializes every level below it.
     */
    private List<TemplateCatalog> childerns;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(List<ReportTemplate> templates) {
        this.templates = templates;
    }

    public List<TemplateCatalog> getChilderns() {
        return childerns;
    }

    public void setChilderns(List<TemplateCatalog> childerns) {
        this.childerns = childerns;
    }
}
