package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonPaperTemplateModel {
    private String spreadJson;
    private String areaPoint;
    private long id;
    private long mergeNode;
    private Object multilingualName;
    private String number;
    private long modelId;
    private Object permClass;
    private PaperTemplateCatalog templateCatalog;
    private Object usage;
    private long group;
    private Object description;
    private String name;
    private String data;

    public CommonPaperTemplateModel() {
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public String getData() {
        return data;
    }

    public Object getDescription() {
        return description;
    }

    public long getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    public long getMergeNode() {
        return mergeNode;
    }

    public long getModelId() {
        return modelId;
    }

    public Object getMultilingualName() {
        return multilingualName;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getPermClass() {
        return permClass;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public PaperTemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public Object getUsage() {
        return usage;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // Header fields of the stored template (bcm_papertemplate); entry rows are not read here.
        if (arg0 == null) {
            return;
        }
        this.id = idOf(arg0.getPkValue() != null ? arg0.getPkValue() : arg0.get("id"));
        this.number = arg0.getString("number");
        Object nameValue = arg0.get("name");
        this.multilingualName = nameValue;
        this.name = nameValue == null ? null : nameValue.toString();
        this.modelId = idOf(arg0.get("model"));
        this.mergeNode = idOf(arg0.get("mergenode"));
        this.permClass = arg0.get("permclass");
        this.usage = arg0.get("usage");
        this.group = idOf(arg0.get("group"));
        this.description = arg0.get("description");
        this.data = arg0.getString("data");
        this.spreadJson = arg0.getString("spreadjson");
        long catalogId = idOf(arg0.get("templatecatalog"));
        if (catalogId != 0L) {
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            catalog.setId(catalogId);
            Object catalogValue = arg0.get("templatecatalog");
            if (catalogValue instanceof DynamicObject) {
                catalog.setName(((DynamicObject) catalogValue).getString("name"));
            }
            this.templateCatalog = catalog;
        }
        if (this instanceof InnerTradeTemplateModel) {
            InnerTradeTemplateModel m = (InnerTradeTemplateModel) this;
            m.setId(this.id);
            m.setNumber(this.number);
            m.setName(nameValue);
            m.setModelId(this.modelId);
            m.setMergeNode(this.mergeNode);
            m.setGroup(this.group);
            m.setData(this.data);
            m.setUsage(this.usage == null ? null : this.usage.toString());
            m.setDescription(this.description == null ? null : this.description.toString());
            long permClassId = idOf(this.permClass);
            m.setPermClass(permClassId == 0L ? null : permClassId);
            long seller = idOf(arg0.get("seller"));
            m.setSeller(seller == 0L ? null : seller);
            long purchaser = idOf(arg0.get("purchaser"));
            m.setPurchaser(purchaser == 0L ? null : purchaser);
            m.setScenario(idOf(arg0.get("scenario")));
            m.setStatus(arg0.getString("status"));
            m.setTemplateType(arg0.get("templatetype"));
            m.setMfFormula(arg0.getString("mfformula"));
            m.setVersionNumber(arg0.getBigDecimal("versionnumber"));
            m.setEffectiveDate(arg0.getDate("effectivedate"));
            m.setModifierId(idOf(arg0.get("modifier")));
            m.setModifyTime(arg0.getDate("modifytime"));
            m.setCreatorId(idOf(arg0.get("creator")));
            m.setCreateTime(arg0.getDate("createtime"));
            Object seq = arg0.get("sequence");
            if (seq instanceof Number) {
                m.setSequence(((Number) seq).intValue());
            }
        }
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }
}
