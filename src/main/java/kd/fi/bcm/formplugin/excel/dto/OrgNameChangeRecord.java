/*
 * Holds one row of an organisation's name history: a full and a simple name valid between effdate
 * and expdate, a seq, and keys for the entry, the organisation and the model. Ids and seq are
 * boxed Integer and Long, so an unset value is null rather than 0. Unboxing a null one into a
 * primitive throws NullPointerException.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.Date;

/** One name of an organisation valid from effdate to expdate (a row of its name history). */
public class OrgNameChangeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Either date may be null, and nothing here checks that effdate comes before expdate.
     */
    private Date effdate;
    private Date expdate;
    private String name;
    private String simpleName;
    private Integer seq;
    private Long entryId;
    private Long orgId;
    private Long modelId;

    public Date getEffdate() {
        return effdate;
    }

    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
