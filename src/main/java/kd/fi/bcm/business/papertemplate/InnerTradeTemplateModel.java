/*
 * Holds an inner-trade paper template's header values and its two entry lists, and turns them into
 * a new bcm_papertemplate entity through genDynamicObject. A header value set through this class's
 * setters wins. When it is unset (null, or 0 for id and group), the overriding getters and
 * genDynamicObject fall back to what the base CommonPaperTemplateModel holds. genDynamicObject
 * fills the header, then appends one papertemplatefield row per field entry and one dimscope row
 * per scope entry, in list order. Running removeSellerAndBueyerField first keeps seller and buyer
 * entries out of the stored field rows.
 */
package kd.fi.bcm.business.papertemplate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

public class InnerTradeTemplateModel extends CommonPaperTemplateModel {
    /**
     * Starts as an empty list, so a model given no fields yields a template with no
     * papertemplatefield rows.
     */
    private List<PaperTemplateFieldEntry> paperTemplateField = new java.util.ArrayList<>();
    private Long modelId;
    private Object templateType;
    private Long permClass;
    /**
     * Kept as an Object so getMultilingualName can return it as is; getName returns its toString
     * form.
     */
    private Object name;
    private String number;
    private String usage;
    private Map tmplScene;
    private String effectivetext;
    private Map effectivedata;
    /**
     * Seller and purchaser are written to the header as they stand, with no fallback to the base
     * model.
     */
    private Long seller;
    private Long purchaser;
    private String mfFormula;
    private List<PaperTemplateDimFieldScopeEntry> paperTemplateDimFieldScopeEntry = new java.util.ArrayList<>();
    private Long mergeNode;
    private String description;
    /**
     * Primitive, so a template whose scenario was never set is written with scenario 0.
     */
    private long scenario;
    private String data;
    private Integer sequence;
    private long modifierId;
    private Date modifyTime;
    private BigDecimal versionNumber;
    private long creatorId;
    private Date createTime;
    private String status;
    /**
     * 0 means unset here, so a group of 0 can never take precedence over the base model's group.
     */
    private long group;
    private Date effectiveDate;
    private String effectivescope;
    /**
     * 0 means unset. genDynamicObject stores a generated id here, so later calls and getId reuse
     * it.
     */
    private long id;

    public InnerTradeTemplateModel() {
    }

    /**
     * Builds a fresh entity on each call and does not load or save anything itself. Example: with
     * id 0 and a base id of 0, the first call generates an id and keeps it. A second call reuses
     * that id, but it appends the entry rows again to its own new entity.
     */
    public DynamicObject genDynamicObject() {
        // The template header as a bcm_papertemplate entity (values set on this model win over the
        // ones loaded by the base model).
        DynamicObject dy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        // getId() checks id again, then the base model's id, so the base id is used when this
        // model's own is 0.
        long pk = id != 0L ? id : getId();
        if (pk == 0L) {
            // Neither source has an id. The generated one is kept in id so the model and its
            // entity keep agreeing on it.
            pk = kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId();
            id = pk;
        }
        dy.set("id", pk);
        // Each header value down to data falls back to the base model's value when this model's
        // own is null (for group, 0), the same rule the overriding getters below apply.
        dy.set("number", number != null ? number : super.getNumber());
        dy.set("name", name != null ? name : super.getMultilingualName());
        dy.set("model", modelId != null ? modelId : super.getModelId());
        dy.set("mergenode", mergeNode != null ? mergeNode : super.getMergeNode());
        dy.set("usage", usage != null ? usage : super.getUsage());
        dy.set("description", description != null ? description : super.getDescription());
        dy.set("permclass", permClass != null ? permClass : super.getPermClass());
        dy.set("group", group != 0L ? group : super.getGroup());
        dy.set("data", data != null ? data : super.getData());
        dy.set("spreadjson", getSpreadJson());
        dy.set("areapoint", getAreaPoint());
        // Without a catalog the templatecatalog value is simply left unset on the new entity.
        if (getTemplateCatalog() != null) {
            dy.set("templatecatalog", getTemplateCatalog().getId());
        }
        // From here on values go in as they stand. Unset objects are written as null; the
        // primitive scenario, creator and modifier are written as 0.
        dy.set("templatetype", templateType);
        dy.set("seller", seller);
        dy.set("purchaser", purchaser);
        dy.set("scenario", scenario);
        dy.set("mfformula", mfFormula);
        dy.set("sequence", sequence);
        dy.set("status", status);
        dy.set("versionnumber", versionNumber);
        dy.set("effectivedate", effectiveDate);
        dy.set("effectivescope", effectivescope);
        dy.set("creator", creatorId);
        dy.set("createtime", createTime);
        dy.set("modifier", modifierId);
        dy.set("modifytime", modifyTime);
        // the template's fields, each the data model's row taking the field in (the entry settings offer their amounts),
        // with what the formula list set on it (formula, execute order, merge)
        for (PaperTemplateFieldEntry field : paperTemplateField) {
            // Each addNew appends to this entity's entry collection, so the rows follow the order
            // of paperTemplateField.
            DynamicObject row = dy.getDynamicObjectCollection("papertemplatefield").addNew();
            // fieldId is the referenced row's id, whichever type setFieldId was given.
            row.set("extmodelfield", field.getFieldId());
            // Example: setFieldId("dim", 42) sets dimModelField to 42, giving "dim".
            // setFieldId("ext", 42) leaves dimModelField null, giving "ext".
            row.set("fieldtype", field.getDimModelField() != null && field.getDimModelField() != 0L ? "dim" : "ext");
            row.set("fieldnumber", field.getExtModelFieldNumber());
            row.set("formula", field.getFormula());
            row.set("formulaname", field.getFormulaName());
            row.set("formulades", field.getFormulaDes());
            row.set("executeseq", field.getExecuteSeq());
            row.set("ismerge", field.isMerge());
        }
        // the dimension field scope set on the scope page (bcm_intrdimfieldscope), a row a dimension or enum field
        for (PaperTemplateDimFieldScopeEntry scope : paperTemplateDimFieldScopeEntry) {
            // One row per scope entry, in list order, appended the same way as the field rows.
            DynamicObject row = dy.getDynamicObjectCollection("dimscope").addNew();
            row.set("dimension", scope.getDimension());
            // A long, so a row whose extended field was never set is written with extendfield 0.
            row.set("extendfield", scope.getExtendFieldId());
            row.set("memberid", scope.getMemberid());
            row.set("propertyid", scope.getPropertyid());
            row.set("fixvalueid", scope.getFixvalueid());
            row.set("scope", scope.getScope());
            row.set("isfix", scope.isFix());
            row.set("displaymode", scope.getDisplaymode());
        }
        return dy;
    }

    // The header values this model keeps itself (set by its setters) win over the ones the base model loaded.
    @Override
    public long getId() {
        // Same rule as genDynamicObject: an id of 0 here defers to the base model, so once
        // genDynamicObject has generated an id, it is returned.
        return id != 0L ? id : super.getId();
    }

    @Override
    public long getModelId() {
        return modelId != null ? modelId : super.getModelId();
    }

    @Override
    public long getMergeNode() {
        return mergeNode != null ? mergeNode : super.getMergeNode();
    }

    @Override
    public long getGroup() {
        return group != 0L ? group : super.getGroup();
    }

    @Override
    public String getNumber() {
        return number != null ? number : super.getNumber();
    }

    @Override
    public Object getMultilingualName() {
        return name != null ? name : super.getMultilingualName();
    }

    @Override
    public String getName() {
        // Uses toString, so a multilingual name object comes back in that object's own text form.
        return name != null ? name.toString() : super.getName();
    }

    @Override
    public Object getUsage() {
        return usage != null ? usage : super.getUsage();
    }

    @Override
    public Object getPermClass() {
        return permClass != null ? permClass : super.getPermClass();
    }

    @Override
    public Object getDescription() {
        return description != null ? description : super.getDescription();
    }

    @Override
    public String getData() {
        return data != null ? data : super.getData();
    }

    public Map getEffectivedata() {
        return effectivedata;
    }

    public String getEffectivetext() {
        return effectivetext;
    }

    public String getMfFormula() {
        return mfFormula;
    }

    public List<PaperTemplateDimFieldScopeEntry> getPaperTemplateDimFieldScopeEntry() {
        return paperTemplateDimFieldScopeEntry;
    }

    public List<PaperTemplateFieldEntry> getPaperTemplateField() {
        return paperTemplateField;
    }

    public Long getPurchaser() {
        return purchaser;
    }

    public Long getSeller() {
        return seller;
    }

    public Integer getSequence() {
        return sequence;
    }

    public Map getTmplScene() {
        return tmplScene;
    }

    public BigDecimal getVersionNumber() {
        return versionNumber;
    }

    /**
     * Matches on extModelFieldNumber against the seller and buyer numbers. A null field list is
     * left null.
     */
    public void removeSellerAndBueyerField() {
        // Seller and buyer columns are carried by the template itself, not stored as field entries.
        if (paperTemplateField == null) {
            return;
        }
        // Builds a new list and swaps it in instead of removing in place, so a list handed in
        // through setPaperTemplateField keeps its entries.
        List<PaperTemplateFieldEntry> kept = new java.util.ArrayList<>(paperTemplateField.size());
        for (PaperTemplateFieldEntry e : paperTemplateField) {
            // An entry whose number is null matches neither constant and is kept.
            if (!kd.fi.bcm.common.IntrConstant.FIELD_ORG_NUMBER.equals(e.getExtModelFieldNumber())
                    && !kd.fi.bcm.common.IntrConstant.FIELD_IC_NUMBER.equals(e.getExtModelFieldNumber())) {
                kept.add(e);
            }
        }
        paperTemplateField = kept;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setEffectivedata(Map effectivedata) {
        this.effectivedata = effectivedata;
    }

    public void setEffectivescope(String effectivescope) {
        this.effectivescope = effectivescope;
    }

    public void setEffectivetext(String effectivetext) {
        this.effectivetext = effectivetext;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    /**
     * Setting 0 brings back the fallback to the base model's id in getId and genDynamicObject.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setMergeNode(Long mergeNode) {
        this.mergeNode = mergeNode;
    }

    public void setMfFormula(String mfFormula) {
        this.mfFormula = mfFormula;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaperTemplateDimFieldScopeEntry(List<PaperTemplateDimFieldScopeEntry> paperTemplateDimFieldScopeEntry) {
        this.paperTemplateDimFieldScopeEntry = paperTemplateDimFieldScopeEntry;
    }

    /**
     * The list is stored as given; genDynamicObject and removeSellerAndBueyerField read this
     * reference.
     */
    public void setPaperTemplateField(List<PaperTemplateFieldEntry> paperTemplateField) {
        this.paperTemplateField = paperTemplateField;
    }

    public void setPermClass(Long permClass) {
        this.permClass = permClass;
    }

    public void setPurchaser(Long purchaser) {
        this.purchaser = purchaser;
    }

    public void setScenario(long scenario) {
        this.scenario = scenario;
    }

    public void setSeller(Long seller) {
        this.seller = seller;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTemplateType(Object templateType) {
        this.templateType = templateType;
    }

    public void setTmplScene(Map tmplScene) {
        this.tmplScene = tmplScene;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setVersionNumber(BigDecimal versionNumber) {
        this.versionNumber = versionNumber;
    }
}
