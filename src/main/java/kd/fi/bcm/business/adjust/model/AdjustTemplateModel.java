package kd.fi.bcm.business.adjust.model;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustTemplateModel extends DynaEntityObject {
    private long modelId;
    private List<CommDimensionEntry> commDimensionEntries;
    private List<SpreadDimensionEntry> spreadDimensionEntries;
    private String bussnesstype;
    private Object balanceType;
    private long ownerOrg;
    private int journaltype;
    private Object description;
    private Date modifyTime;
    private Long modifierId;
    private Date createTime;
    private Long creatorId;

    public AdjustTemplateModel() {
    }

    public Object addCommDimensionEntries(CommDimensionEntry arg0) {
        if (commDimensionEntries == null) {
            commDimensionEntries = new java.util.ArrayList<>();
        }
        return commDimensionEntries.add(arg0);
    }

    public Object addSpreadDimensionEntries(SpreadDimensionEntry arg0) {
        if (spreadDimensionEntries == null) {
            spreadDimensionEntries = new java.util.ArrayList<>();
        }
        return spreadDimensionEntries.add(arg0);
    }

    public DynamicObject genDynamicObject() {
        // TODO behaviour
        return null;
    }

    public Object getBalanceType() {
        return balanceType;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public Object getDescription() {
        return description;
    }

    public int getJournaltype() {
        return journaltype;
    }

    public long getModelId() {
        return modelId;
    }

    public long getOwnerOrg() {
        return ownerOrg;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // TODO behaviour
    }

    public void setBalanceType(Object balanceType) {
        this.balanceType = balanceType;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public void setJournaltype(int journaltype) {
        this.journaltype = journaltype;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setOwnerOrg(long ownerOrg) {
        this.ownerOrg = ownerOrg;
    }
}
