/*
 * Holds an adjustment template in memory and converts it to and from the bcm_adjusttemplate
 * DynamicObject. The scalar fields and two ordered lists of dimension entries (common and spread)
 * are filled either by the setters and add methods or by loadDynaObj2Model. genDynamicObject
 * writes them back and hands each entry row to AdjustModel.fillEntryRow, while loading reads the
 * rows through AdjustModel.readEntryRows. Zero model and owner-org ids are written as null. The
 * journal type is an int in the model but a string in the stored object.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

/**
 * Id, number, name, permission class and entity number live in DynaEntityObject; the fields here
 * hold the rest of the template and its two lists of dimension entries.
 */
public class AdjustTemplateModel extends DynaEntityObject {
    private long modelId;
    /**
     * Kept in insertion order: genDynamicObject writes one commembentry row per element in this
     * order, and loadDynaObj2Model clears and refills it; spreadDimensionEntries works the same
     * way for spreadmembentry.
     */
    private List<CommDimensionEntry> commDimensionEntries = new java.util.ArrayList<>();
    private List<SpreadDimensionEntry> spreadDimensionEntries = new java.util.ArrayList<>();
    private String bussnesstype;
    /**
     * Holds whatever the stored object gave; genDynamicObject writes its toString form, or null
     * when unset.
     */
    private Object balanceType;
    private long ownerOrg;
    /**
     * Zero when the stored value is missing or blank.
     */
    private int journaltype;
    private Object description;
    private Date modifyTime;
    /**
     * Null means no modifier, as distinct from an id of 0; the same holds for creatorId.
     */
    private Long modifierId;
    private Date createTime;
    private Long creatorId;

    public AdjustTemplateModel() {
    }

    /**
     * Recreates the list if it is null, then appends; the result is List.add's boolean, true for
     * an ArrayList, boxed as an Object.
     */
    public Object addCommDimensionEntries(CommDimensionEntry commDimensionEntry) {
        if (commDimensionEntries == null) {
            commDimensionEntries = new java.util.ArrayList<>();
        }
        return commDimensionEntries.add(commDimensionEntry);
    }

    public Object addSpreadDimensionEntries(SpreadDimensionEntry spreadDimensionEntry) {
        if (spreadDimensionEntries == null) {
            spreadDimensionEntries = new java.util.ArrayList<>();
        }
        return spreadDimensionEntries.add(spreadDimensionEntry);
    }

    /**
     * The adjustment template (bcm_adjusttemplate) that the model describes, with the members of its
     * common (commembentry) and spread (spreadmembentry) dimensions; the id only when the model has one.
     */
    public DynamicObject genDynamicObject() {
        DynamicObject template = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_adjusttemplate");
        // An id of 0 leaves the new object's own id untouched.
        if (getId() != 0L) {
            template.set("id", getId());
        }
        template.set("number", getNumber());
        template.set("name", getName());
        // The permission class may be held as a loaded object or as its key; a loaded object
        // contributes its primary key, and anything else is written as is.
        template.set("permclass", getPermClass() instanceof DynamicObject ? ((DynamicObject) getPermClass()).getPkValue() : getPermClass());
        // A zero model or owner-org id is written as null rather than 0.
        template.set("model", modelId == 0L ? null : modelId);
        template.set("ownerorg", ownerOrg == 0L ? null : ownerOrg);
        template.set("bussnesstype", bussnesstype);
        template.set("balancetype", balanceType == null ? null : balanceType.toString());
        // The journal type goes out as a string, e.g. 2 becomes "2", which loadDynaObj2Model
        // parses back.
        template.set("journaltype", String.valueOf(journaltype));
        template.set("description", description);
        template.set("creator", creatorId);
        template.set("createtime", createTime);
        template.set("modifier", modifierId);
        template.set("modifytime", modifyTime);
        // Each entry gets a new row appended to its collection, in list order, after any rows the
        // new object already holds.
        for (CommDimensionEntry entry : commDimensionEntries) {
            AdjustModel.fillEntryRow(template.getDynamicObjectCollection("commembentry").addNew(), entry, "comdimension", "commembid");
        }
        for (SpreadDimensionEntry entry : spreadDimensionEntries) {
            AdjustModel.fillEntryRow(template.getDynamicObjectCollection("spreadmembentry").addNew(), entry, "spreaddimension", "spreadmembid");
        }
        return template;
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

    /** Copies a stored adjustment template (bcm_adjusttemplate) into the model, as genDynamicObject writes it. */
    public void loadDynaObj2Model(DynamicObject stored) {
        // A null source leaves the model unchanged.
        if (stored == null) {
            return;
        }
        setId(stored.getLong("id"));
        setNumber(stored.getString("number"));
        setName(stored.getString("name"));
        // The entity number is fixed to the template entity, whatever the source object is.
        setDataEntityNumber("bcm_adjusttemplate");
        setPermClass(stored.get("permclass"));
        modelId = stored.getLong("model");
        ownerOrg = stored.getLong("ownerorg");
        bussnesstype = stored.getString("bussnesstype");
        balanceType = stored.get("balancetype");
        Object journal = stored.get("journaltype");
        // Trims before parsing, so " 3 " gives 3 and null or blank gives 0; any other non-numeric
        // text throws NumberFormatException.
        journaltype = journal == null || journal.toString().trim().isEmpty() ? 0 : Integer.parseInt(journal.toString().trim());
        description = stored.get("description");
        // Checked for null first because getLong returns a primitive; a missing creator or
        // modifier stays null rather than becoming 0.
        creatorId = stored.get("creator") == null ? null : stored.getLong("creator");
        createTime = stored.getDate("createtime");
        modifierId = stored.get("modifier") == null ? null : stored.getLong("modifier");
        modifyTime = stored.getDate("modifytime");
        // Cleared before refilling, so a second load replaces the entries instead of appending to
        // those of an earlier load; each new entry is built with this model as its owner.
        commDimensionEntries.clear();
        AdjustModel.readEntryRows(stored, "commembentry", "comdimension", "commembid", () -> new CommDimensionEntry(this), commDimensionEntries);
        spreadDimensionEntries.clear();
        AdjustModel.readEntryRows(stored, "spreadmembentry", "spreaddimension", "spreadmembid", () -> new SpreadDimensionEntry(this), spreadDimensionEntries);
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
