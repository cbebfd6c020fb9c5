/*
 * Records one change for an organization: its type as text, effective and expiry dates, a
 * sequence, org, entry and model ids, a direction code and an effective-type code. Every field is
 * a boxed type or a reference, so each reads null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 操作记录表
 */
public class OrgBizChangeRecord {
    private String changeType;
    private Date effdate;
    private Date expdate;
    private Integer seq;
    private Long orgId;
    private Long entryId;
    private Long modelId;
    //影响段方向：起始。结束
    private Integer changeDirect;
    /**
     *生效日期，下一年、下一季度...
     */
    private Integer effType;

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public Date getEffdate() {
        return effdate;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that object show through here;
     * the same holds for expdate.
     */
    public void setEffdate(Date effdate) {
        this.effdate = effdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public void setExpdate(Date expdate) {
        this.expdate = expdate;
    }

    public Integer getSeq() {
        return seq;
    }

    /**
     * This setter takes an int while the field is an Integer, so seq can be set but never cleared
     * back to null, and getSeq returns null only before the first call.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Integer getChangeDirect() {
        return changeDirect;
    }

    public void setChangeDirect(Integer changeDirect) {
        this.changeDirect = changeDirect;
    }

    public Integer getEffType() {
        return effType;
    }

    public void setEffType(Integer effType) {
        this.effType = effType;
    }
}
