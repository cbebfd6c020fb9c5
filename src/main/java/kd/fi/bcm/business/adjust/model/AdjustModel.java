/*
 * Holds an adjustment (bcm_rptadjust) in memory as plain fields plus lists of common and spread
 * dimension entries. loadDynaObj2Model fills the fields from a stored row, and genDynamicObject
 * builds a new row of entityNumber() back from them. Both share readEntryRows and fillEntryRow, so
 * entry rows are read and written in one shape: dimension id, member id and seq. References are
 * kept as long ids where 0 means none: setRef writes 0 as null and idOf reads null as 0. The
 * period, scenario and year setters also record their value through put, keyed "period",
 * "scenario" and "year".
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.DynaEntityObject;

public class AdjustModel extends DynaEntityObject {
    private long modelId;
    /**
     * Cleared and refilled by loadDynaObj2Model, and written as commembentry rows by
     * genDynamicObject, one row per entry in list order.
     */
    private List<CommDimensionEntry> commDimensionEntries = new java.util.ArrayList<>();
    private long scenarioId;
    private long yearId;
    private long periodId;
    private long audittrail;
    private List<SpreadDimensionEntry> spreadDimensionEntries = new java.util.ArrayList<>();
    private String process;
    private long checkrecordId;
    /**
     * Either a loaded reference object (as copied from a stored row) or a raw key;
     * genDynamicObject writes the key in both cases.
     */
    private Object templatecatalog;
    private String multiplecurrency;
    /**
     * Read from and written to the adjustment's "entity" field, not a field named after it.
     */
    private long mergeId;
    private String entrySource;
    private boolean mergeinspread;
    private String sourceType;
    private String bussnesstype;
    private String spreadJson;
    private long cvtBeforeCurrencyId;
    private String status;
    private String data;
    private String linkCreateType;
    private long linkagelinksourceId;
    private long reviewerId;
    private Date reviewTime;
    private long ratifierId;
    private Date ratifyTime;
    private long callBackerId;
    private Date callBackTime;
    private long cancelSubmitterId;
    private Date cancelSubmitTime;
    private long modifierId;
    private Date modifyTime;
    private boolean rADJ;
    private String modifyStatus;
    /**
     * Kept as an int but stored as text: genDynamicObject writes String.valueOf, and
     * loadDynaObj2Model reads it back through idOf and an int cast; journaltype works the same
     * way.
     */
    private int balancetype;
    private String checkStatus;
    private long submitterId;
    private Date submitTime;
    private int journaltype;
    private String inputMode;
    private String description;
    private String isContinuous;
    private String updatecycle;
    private long belongOrg;
    /**
     * A Long, so null means the template field is left untouched by genDynamicObject, while 0
     * writes an empty reference.
     */
    private Long templateId;
    private Date createTime;
    private long creatorId;

    /** A new model describes a new row of the entity genDynamicObject writes (loadDynaObj2Model takes a stored row's). */
    public AdjustModel() {
        // Takes the number from entityNumber() so that a subclass overriding it is described as
        // its own entity from the start.
        setDataEntityNumber(entityNumber());
    }

    /**
     * The adjustment (bcm_rptadjust) that the model describes: the fields loadDynaObj2Model reads,
     * with the members of its common dimensions (commembentry) and of its spread dimensions
     * (spreadmembentry); the id only when the model has one.
     */
    public DynamicObject genDynamicObject() {
        // A fresh object of entityNumber(), not of the data entity number that loadDynaObj2Model
        // may have set from a stored row.
        DynamicObject adjust = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entityNumber());
        // An id of 0 means the model has none yet, so the new object keeps whatever id it was
        // created with.
        if (getId() != 0L) {
            adjust.set("id", getId());
        }
        adjust.set("number", getNumber());
        adjust.set("name", getName());
        // permclass may hold a reference object (loadDynaObj2Model copies the raw stored value) or
        // its key; only the key is written.
        adjust.set("permclass", getPermClass() instanceof DynamicObject ? ((DynamicObject) getPermClass()).getPkValue() : getPermClass());
        setRef(adjust, "model", modelId);
        setRef(adjust, "scenario", scenarioId);
        setRef(adjust, "year", yearId);
        setRef(adjust, "period", periodId);
        setRef(adjust, "audittrail", audittrail);
        setRef(adjust, "entity", mergeId);
        setRef(adjust, "belongorg", belongOrg);
        setRef(adjust, "cvtbeforecurrency", cvtBeforeCurrencyId);
        setRef(adjust, "linkagelinksource", linkagelinksourceId);
        // Skipped when templateId is null, so the new row keeps its default; a templateId of 0
        // still goes through setRef and becomes null.
        if (templateId != null) {
            setRef(adjust, "template", templateId);
        }
        adjust.set("templatecatalog", templatecatalog instanceof DynamicObject ? ((DynamicObject) templatecatalog).getPkValue() : templatecatalog);
        adjust.set("multiplecurrency", multiplecurrency);
        adjust.set("entrysource", entrySource);
        adjust.set("sourcetype", sourceType);
        adjust.set("bussnesstype", bussnesstype);
        adjust.set("process", process);
        adjust.set("spreadjson", spreadJson);
        adjust.set("status", status);
        adjust.set("data", data);
        adjust.set("linkcreatetype", linkCreateType);
        adjust.set("checkstatus", checkStatus);
        adjust.set("modifystatus", modifyStatus);
        adjust.set("inputmode", inputMode);
        // a text field: an adjustment without a description (an imported one) keeps it empty
        adjust.set("description", description == null ? "" : description);
        adjust.set("iscontinuous", isContinuous);
        adjust.set("updatecycle", updatecycle);
        // Written as text, e.g. a balancetype of 2 becomes "2", which loadDynaObj2Model parses
        // back to 2.
        adjust.set("balancetype", String.valueOf(balancetype));
        adjust.set("journaltype", String.valueOf(journaltype));
        setRef(adjust, "creator", creatorId);
        adjust.set("createtime", createTime);
        setRef(adjust, "modifier", modifierId);
        adjust.set("modifytime", modifyTime);
        setRef(adjust, "submitter", submitterId);
        adjust.set("submittime", submitTime);
        setRef(adjust, "reviewer", reviewerId);
        adjust.set("reviewtime", reviewTime);
        setRef(adjust, "ratifier", ratifierId);
        adjust.set("ratifytime", ratifyTime);
        setRef(adjust, "callbacker", callBackerId);
        adjust.set("callbacktime", callBackTime);
        setRef(adjust, "cancelsubmitter", cancelSubmitterId);
        adjust.set("cancelsubmittime", cancelSubmitTime);
        // Each entry appends one new row to the fresh object's collection, so the rows follow the
        // list order, and seq comes from the entry itself.
        for (CommDimensionEntry entry : commDimensionEntries) {
            DynamicObject row = adjust.getDynamicObjectCollection("commembentry").addNew();
            fillEntryRow(row, entry, "comdimension", "commembid");
        }
        for (SpreadDimensionEntry entry : spreadDimensionEntries) {
            DynamicObject row = adjust.getDynamicObjectCollection("spreadmembentry").addNew();
            fillEntryRow(row, entry, "spreaddimension", "spreadmembid");
        }
        return adjust;
    }

    /** The entity genDynamicObject writes: an adjustment. */
    protected String entityNumber() {
        // The one place the target entity is named; a subclass overrides it to write another
        // entity through the same code.
        return "bcm_rptadjust";
    }

    /**
     * 0 is the model's "no reference" value, so it is stored as null rather than as a link to an
     * id of 0.
     */
    private static void setRef(DynamicObject adjust, String field, long id) {
        adjust.set(field, id == 0L ? null : id);
    }

    /** One entry row: the dimension, the chosen member's id (0 for none) and the order. */
    static void fillEntryRow(DynamicObject row, kd.fi.bcm.business.template.model.DimAndMemberPareEntry entry, String dimensionField, String memberField) {
        // An entry with id 0 is new, so the row keeps its generated id; a non-zero id ties the row
        // to an existing stored row.
        if (entry.getId() != 0L) {
            row.set("id", entry.getId());
        }
        row.set(dimensionField, entry.getDimension() == null ? null : entry.getDimension().getId());
        // A missing member is written as 0, which readEntryRows then treats as no member and
        // leaves the entry's member unset.
        row.set(memberField, entry.getMember() == null ? 0L : entry.getMember().getId());
        row.set("seq", entry.getSeq());
    }

    /** The dimension settings of an entry's rows, as fillEntryRow writes them. */
    static <E extends kd.fi.bcm.business.template.model.DimAndMemberPareEntry> void readEntryRows(DynamicObject stored, String entryName,
            String dimensionField, String memberField, java.util.function.Supplier<E> factory, List<E> into) {
        // An entity type without this entry collection adds nothing and leaves the target list as
        // it was.
        if (stored.getDataEntityType().getProperty(entryName) == null) {
            return;
        }
        for (DynamicObject row : stored.getDynamicObjectCollection(entryName)) {
            Object dimension = row.get(dimensionField);
            // The stored value may be a loaded reference object or a raw id, e.g. the text "1234"
            // gives 1234; null gives 0.
            long dimensionId = dimension instanceof DynamicObject ? ((DynamicObject) dimension).getLong("id") : dimension == null ? 0L : Long.parseLong(dimension.toString());
            // One query per row, reading the dimension's number, name, member entity and mapped
            // field.
            DynamicObject dim = dimensionId == 0L ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,fieldmapped",
                    new kd.bos.orm.query.QFilter("id", "=", dimensionId).toArray());
            // A row with no dimension, or one whose dimension is no longer found, is dropped, so
            // the list may hold fewer entries than the stored rows.
            if (dim == null) {
                continue;
            }
            E entry = factory.get();
            kd.fi.bcm.business.template.model.Dimension dimensionModel = new kd.fi.bcm.business.template.model.Dimension();
            dimensionModel.setId(dimensionId);
            dimensionModel.setNumber(dim.getString("number"));
            dimensionModel.setName(dim.getString("name"));
            dimensionModel.setMemberEntityNumber(dim.getString("membermodel"));
            dimensionModel.setFieldmapped(dim.getString("fieldmapped"));
            entry.setDimension(dimensionModel);
            entry.setSeq(row.getInt("seq"));
            long memberId = row.getLong(memberField);
            // The member is looked up in the dimension's own member entity; if it is not found,
            // the member keeps its id but has no number or name.
            if (memberId != 0L && dim.getString("membermodel") != null) {
                DynamicObject member = kd.bos.servicehelper.QueryServiceHelper.queryOne(dim.getString("membermodel"), "id,number,name",
                        new kd.bos.orm.query.QFilter("id", "=", memberId).toArray());
                kd.fi.bcm.business.template.model.Member memberModel = new kd.fi.bcm.business.template.model.Member();
                memberModel.setId(memberId);
                if (member != null) {
                    memberModel.setNumber(member.getString("number"));
                    memberModel.setName(member.getString("name"));
                }
                memberModel.setDimension(dimensionModel);
                entry.setMember(memberModel);
            }
            into.add(entry);
        }
    }

    public long getAudittrail() {
        return audittrail;
    }

    public int getBalancetype() {
        return balancetype;
    }

    public long getBelongOrg() {
        return belongOrg;
    }

    public String getBussnesstype() {
        return bussnesstype;
    }

    public long getCheckrecordId() {
        return checkrecordId;
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public long getCvtBeforeCurrencyId() {
        return cvtBeforeCurrencyId;
    }

    public String getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }

    public String getEntrySource() {
        return entrySource;
    }

    public int getJournaltype() {
        return journaltype;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }

    public long getLinkagelinksourceId() {
        return linkagelinksourceId;
    }

    public long getMergeId() {
        return mergeId;
    }

    public long getModelId() {
        return modelId;
    }

    public String getMultiplecurrency() {
        return multiplecurrency;
    }

    public long getPeriodId() {
        return periodId;
    }

    public String getProcess() {
        return process;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public String getStatus() {
        return status;
    }

    public Object getTemplatecatalog() {
        return templatecatalog;
    }

    public String getUpdatecycle() {
        return updatecycle;
    }

    public long getYearId() {
        return yearId;
    }

    public boolean isMergeinspread() {
        return mergeinspread;
    }

    public boolean isRADJ() {
        return rADJ;
    }

    public void loadDynaObj2Model(DynamicObject stored) {
        // Copies a stored adjustment (bcm_rptadjust) into the model: its id, number, name, dimensions
        // (ids of the referenced members), kinds, texts and the user/time of each step. Fields the row lacks stay as they are.
        if (stored == null) {
            return;
        }
        // Each idOf field is set to 0 and each textOf field to null when the stored value is null,
        // so these overwrite the model; only the has-guarded fields keep their old values.
        setId(idOf(stored, "id"));
        setNumber(textOf(stored, "number"));
        if (has(stored, "name")) {
            setName(textOf(stored, "name"));
        }
        // Replaces the number the constructor set with the stored row's entity type name.
        setDataEntityNumber(stored.getDataEntityType().getName());
        if (has(stored, "permclass")) {
            setPermClass(stored.get("permclass"));
        }
        setModelId(idOf(stored, "model"));
        setScenarioId(idOf(stored, "scenario"));
        setYearId(idOf(stored, "year"));
        setPeriodId(idOf(stored, "period"));
        setAudittrail(idOf(stored, "audittrail"));
        setMergeId(idOf(stored, "entity"));
        setBelongOrg(idOf(stored, "belongorg"));
        setCvtBeforeCurrencyId(idOf(stored, "cvtbeforecurrency"));
        setLinkagelinksourceId(idOf(stored, "linkagelinksource"));
        if (has(stored, "template")) {
            setTemplateId(idOf(stored, "template"));
        }
        if (has(stored, "templatecatalog")) {
            setTemplatecatalog(stored.get("templatecatalog"));
        }
        // process may come back as a reference object, in which case its number is kept; otherwise
        // its text is kept.
        Object process = has(stored, "process") ? stored.get("process") : null;
        setProcess(process instanceof DynamicObject ? ((DynamicObject) process).getString("number") : textOf(stored, "process"));
        setMultiplecurrency(textOf(stored, "multiplecurrency"));
        setEntrySource(textOf(stored, "entrysource"));
        setSourceType(textOf(stored, "sourcetype"));
        setBussnesstype(textOf(stored, "bussnesstype"));
        setSpreadJson(textOf(stored, "spreadjson"));
        setStatus(textOf(stored, "status"));
        setData(textOf(stored, "data"));
        setLinkCreateType(textOf(stored, "linkcreatetype"));
        setCheckStatus(textOf(stored, "checkstatus"));
        setModifyStatus(textOf(stored, "modifystatus"));
        setInputMode(textOf(stored, "inputmode"));
        setDescription(textOf(stored, "description"));
        setIsContinuous(textOf(stored, "iscontinuous"));
        setUpdatecycle(textOf(stored, "updatecycle"));
        setBalancetype((int) idOf(stored, "balancetype"));
        setJournaltype((int) idOf(stored, "journaltype"));
        setCreatorId(idOf(stored, "creator"));
        setCreateTime(dateOf(stored, "createtime"));
        setModifierId(idOf(stored, "modifier"));
        setModifyTime(dateOf(stored, "modifytime"));
        setSubmitterId(idOf(stored, "submitter"));
        setSubmitTime(dateOf(stored, "submittime"));
        setReviewerId(idOf(stored, "reviewer"));
        setReviewTime(dateOf(stored, "reviewtime"));
        setRatifierId(idOf(stored, "ratifier"));
        setRatifyTime(dateOf(stored, "ratifytime"));
        setCallBackerId(idOf(stored, "callbacker"));
        setCallBackTime(dateOf(stored, "callbacktime"));
        setCancelSubmitterId(idOf(stored, "cancelsubmitter"));
        setCancelSubmitTime(dateOf(stored, "cancelsubmittime"));
        // Cleared first so that loading twice does not append the same entries again.
        commDimensionEntries.clear();
        readEntryRows(stored, "commembentry", "comdimension", "commembid", () -> new CommDimensionEntry(this), commDimensionEntries);
        // a common dimension is numbered by its member entity, as the layout page numbers it (the entry page's F7 fields read it so)
        commDimensionEntries.forEach(entry -> entry.setNumber(entry.getDimension().getMemberEntityNumber()));
        spreadDimensionEntries.clear();
        readEntryRows(stored, "spreadmembentry", "spreaddimension", "spreadmembid", () -> new SpreadDimensionEntry(this), spreadDimensionEntries);
    }

    /**
     * A field whose value is null counts as absent.
     */
    private static boolean has(DynamicObject row, String field) {
        return row.get(field) != null;
    }

    private static long idOf(DynamicObject row, String field) {
        return has(row, field) ? row.getLong(field) : 0L;
    }

    private static String textOf(DynamicObject row, String field) {
        // Any non-null value is turned into text, e.g. a stored number 1 becomes "1".
        return has(row, field) ? String.valueOf(row.get(field)) : null;
    }

    private static java.util.Date dateOf(DynamicObject row, String field) {
        // A value that is present but not a Date is treated as no date.
        return has(row, field) && row.get(field) instanceof java.util.Date ? (java.util.Date) row.get(field) : null;
    }

    public void setAudittrail(long audittrail) {
        this.audittrail = audittrail;
    }

    public void setBalancetype(int balancetype) {
        this.balancetype = balancetype;
    }

    public void setBelongOrg(long belongOrg) {
        this.belongOrg = belongOrg;
    }

    public void setBussnesstype(String bussnesstype) {
        this.bussnesstype = bussnesstype;
    }

    public void setCallBackTime(Date callBackTime) {
        this.callBackTime = callBackTime;
    }

    public void setCallBackerId(long callBackerId) {
        this.callBackerId = callBackerId;
    }

    public void setCancelSubmitTime(Date cancelSubmitTime) {
        this.cancelSubmitTime = cancelSubmitTime;
    }

    public void setCancelSubmitterId(long cancelSubmitterId) {
        this.cancelSubmitterId = cancelSubmitterId;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCvtBeforeCurrencyId(long cvtBeforeCurrencyId) {
        this.cvtBeforeCurrencyId = cvtBeforeCurrencyId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntrySource(String entrySource) {
        this.entrySource = entrySource;
    }

    public void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }

    public void setIsContinuous(String isContinuous) {
        this.isContinuous = isContinuous;
    }

    public void setJournaltype(int journaltype) {
        this.journaltype = journaltype;
    }

    public void setLinkCreateType(String linkCreateType) {
        this.linkCreateType = linkCreateType;
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        this.linkagelinksourceId = linkagelinksourceId;
    }

    public void setMergeId(long mergeId) {
        this.mergeId = mergeId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyStatus(String modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setMultiplecurrency(String multiplecurrency) {
        this.multiplecurrency = multiplecurrency;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
        // Besides the field, the value is recorded through put under "period", as setScenarioId
        // and setYearId do for their keys; the other setters only set the field.
        put("period", periodId);
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setRatifierId(long ratifierId) {
        this.ratifierId = ratifierId;
    }

    public void setRatifyTime(Date ratifyTime) {
        this.ratifyTime = ratifyTime;
    }

    public void setReviewTime(Date reviewTime) {
        this.reviewTime = reviewTime;
    }

    public void setReviewerId(long reviewerId) {
        this.reviewerId = reviewerId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
        put("scenario", scenarioId);
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubmitTime(Date submitTime) {
        this.submitTime = submitTime;
    }

    public void setSubmitterId(long submitterId) {
        this.submitterId = submitterId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplatecatalog(Object templatecatalog) {
        this.templatecatalog = templatecatalog;
    }

    public void setUpdatecycle(String updatecycle) {
        this.updatecycle = updatecycle;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
        put("year", yearId);
    }
}
