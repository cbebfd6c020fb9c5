/*
 * Carries one node of a tree of integration schemes. isCateLog marks whether the node is a
 * catalog. The node also holds an import mode, issrc and istarg texts, a version and note, a
 * validity window from effectiveDate to expiringDate, a list of entity strings and its
 * ISSchemesAssignEntity assignments, and it links upward by parentId. The assignment list starts
 * empty, so assignments can be added straight away, but valideEntity starts null and must be set
 * before use.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** An integration scheme (or catalog) for the Excel add-in, with the organisations it is assigned to. */
public class ISSchemesData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private long parentId;
    /**
     * A bare int code. Nothing here defines its values, and a scheme that was never given one
     * reports 0.
     */
    private int importMode;
    /**
     * The accessor is getIsCateLog, so JavaBeans introspection reports a property named isCateLog.
     */
    private boolean isCateLog;
    private String issrc;
    private String istarg;
    private Date modifyTime;
    private String versionNumber;
    private String note;
    /**
     * Either date may be null, and no code here checks that effectiveDate comes before
     * expiringDate.
     */
    private Date effectiveDate;
    private Date expiringDate;
    /**
     * Null until setValideEntity is called, unlike assignEntityList below.
     */
    private List<String> valideEntity;
    /**
     * Starts empty with room for 16 entries. setAssignEntityList swaps in the caller's list, which
     * may be null, and the getter returns the live list.
     */
    private List<ISSchemesAssignEntity> assignEntityList = new ArrayList<>(16);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getImportMode() {
        return importMode;
    }

    public void setImportMode(int importMode) {
        this.importMode = importMode;
    }

    public boolean getIsCateLog() {
        return isCateLog;
    }

    public void setIsCateLog(boolean isCateLog) {
        this.isCateLog = isCateLog;
    }

    public String getIssrc() {
        return issrc;
    }

    public void setIssrc(String issrc) {
        this.issrc = issrc;
    }

    public String getIstarg() {
        return istarg;
    }

    public void setIstarg(String istarg) {
        this.istarg = istarg;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpiringDate() {
        return expiringDate;
    }

    public void setExpiringDate(Date expiringDate) {
        this.expiringDate = expiringDate;
    }

    public List<String> getValideEntity() {
        return valideEntity;
    }

    public void setValideEntity(List<String> valideEntity) {
        this.valideEntity = valideEntity;
    }

    public List<ISSchemesAssignEntity> getAssignEntityList() {
        return assignEntityList;
    }

    public void setAssignEntityList(List<ISSchemesAssignEntity> assignEntityList) {
        this.assignEntityList = assignEntityList;
    }
}
