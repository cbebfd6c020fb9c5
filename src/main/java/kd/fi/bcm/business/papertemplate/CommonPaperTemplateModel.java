/*
 * Holds a paper template's header as plain values, filled from a stored template object by
 * loadDynaObj2Model. References such as model, merge node, group and catalog may arrive as loaded
 * objects, numbers or numeric strings. idOf turns each into a long id, and 0 means absent or
 * unreadable. When the instance is an InnerTradeTemplateModel, the same call also passes the
 * header through that class's setters and builds its field and dimension-scope entries from the
 * entry rows.
 */
package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonPaperTemplateModel implements java.io.Serializable {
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

    public void loadDynaObj2Model(DynamicObject templateData) {
        // Header fields of the stored template (bcm_papertemplate) and, for an inner-trade template, its field entry rows.
        if (templateData == null) {
            // A null object changes nothing, so a reused model keeps the values it already had.
            return;
        }
        // The primary key is preferred; the id property is read only when the object has no
        // primary key value.
        this.id = idOf(templateData.getPkValue() != null ? templateData.getPkValue() : templateData.get("id"));
        this.number = templateData.getString("number");
        Object nameValue = templateData.get("name");
        // The raw value is kept as it is, possibly multilingual. name holds its toString text, or
        // null when the value is null.
        this.multilingualName = nameValue;
        this.name = nameValue == null ? null : nameValue.toString();
        // Model, merge node and group accept a loaded object or a plain id alike, through idOf; a
        // missing one gives 0.
        this.modelId = idOf(templateData.get("model"));
        this.mergeNode = idOf(templateData.get("mergenode"));
        this.permClass = templateData.get("permclass");
        this.usage = templateData.get("usage");
        this.group = idOf(templateData.get("group"));
        this.description = templateData.get("description");
        this.data = templateData.getString("data");
        this.spreadJson = templateData.getString("spreadjson");
        this.areaPoint = templateData.getString("areapoint");
        long catalogId = idOf(templateData.get("templatecatalog"));
        // A catalog is built only for a non-zero id. Otherwise templateCatalog keeps what it held
        // before, which may be null.
        if (catalogId != 0L) {
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            catalog.setId(catalogId);
            Object catalogValue = templateData.get("templatecatalog");
            // The catalog name is filled only when the property holds a loaded object. An id given
            // as a number or string yields a catalog with only its id.
            if (catalogValue instanceof DynamicObject) {
                catalog.setName(((DynamicObject) catalogValue).getString("name"));
            }
            this.templateCatalog = catalog;
        }
        // The header goes through the subclass's setters with some conversions: usage and
        // description become text, and the permission class becomes a Long.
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
            // Zero ids for the permission class, seller and purchaser become null. Scenario,
            // modifier and creator stay 0 when absent.
            m.setPermClass(permClassId == 0L ? null : permClassId);
            long seller = idOf(templateData.get("seller"));
            m.setSeller(seller == 0L ? null : seller);
            long purchaser = idOf(templateData.get("purchaser"));
            m.setPurchaser(purchaser == 0L ? null : purchaser);
            m.setScenario(idOf(templateData.get("scenario")));
            m.setStatus(templateData.getString("status"));
            m.setTemplateType(templateData.get("templatetype"));
            m.setMfFormula(templateData.getString("mfformula"));
            m.setVersionNumber(templateData.getBigDecimal("versionnumber"));
            m.setEffectiveDate(templateData.getDate("effectivedate"));
            m.setModifierId(idOf(templateData.get("modifier")));
            m.setModifyTime(templateData.getDate("modifytime"));
            m.setCreatorId(idOf(templateData.get("creator")));
            m.setCreateTime(templateData.getDate("createtime"));
            Object seq = templateData.get("sequence");
            // The sequence is set only when the value is a Number; any other value leaves the
            // subclass's sequence as it was.
            if (seq instanceof Number) {
                m.setSequence(((Number) seq).intValue());
            }
            // the scenarios it applies to, kept by its group (as the template list shows them)
            m.setTmplScene(PaperTemplateHelper.findTmplScene4Setting(this.modelId, kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum.INNERTRADE, this.group));
            // Rows are read only when the object carries this entry. A template loaded without it
            // leaves the subclass's field list untouched.
            if (templateData.containsProperty("papertemplatefield")) {
                java.util.List<PaperTemplateFieldEntry> fields = new java.util.ArrayList<>(16);
                for (DynamicObject row : templateData.getDynamicObjectCollection("papertemplatefield")) {
                    PaperTemplateFieldEntry field = new PaperTemplateFieldEntry(m);
                    // The field id is set from the row's field type and its extension field's id,
                    // which is 0 when the row has none.
                    field.setFieldId(row.getString("fieldtype"), idOf(row.get("extmodelfield")));
                    field.setExtModelFieldNumber(row.getString("fieldnumber"));
                    // Every field takes the template's merge node as its extension model, not a
                    // value from the row.
                    field.setExtModelId(this.mergeNode);
                    field.setFormula(row.getString("formula"));
                    field.setFormulaName(row.getString("formulaname"));
                    field.setFormulaDes(row.getString("formulades"));
                    field.setExecuteSeq(row.getInt("executeseq"));
                    field.setIsMerge(row.getBoolean("ismerge"));
                    // Rows are numbered 1, 2, 3 and so on in reading order, so the third row read
                    // gets seq 3.
                    field.setSeq(fields.size() + 1);
                    fields.add(field);
                }
                m.setPaperTemplateField(fields);
            }
            if (templateData.containsProperty("dimscope")) {
                java.util.List<PaperTemplateDimFieldScopeEntry> scopes = new java.util.ArrayList<>(16);
                for (DynamicObject row : templateData.getDynamicObjectCollection("dimscope")) {
                    PaperTemplateDimFieldScopeEntry scope = new PaperTemplateDimFieldScopeEntry();
                    // Dimension, member, property and fixed value use null for none, while the
                    // extension field id stays 0.
                    scope.setDimension(idOrNull(row.get("dimension")));
                    scope.setExtendFieldId(idOf(row.get("extendfield")));
                    scope.setMemberid(idOrNull(row.get("memberid")));
                    scope.setPropertyid(idOrNull(row.get("propertyid")));
                    scope.setFixvalueid(idOrNull(row.get("fixvalueid")));
                    scope.setScope(row.getInt("scope"));
                    scope.setIsFix(row.getBoolean("isfix"));
                    scope.setDisplaymode(row.getString("displaymode"));
                    // Each scope points back to the template it belongs to. Like the fields,
                    // scopes are numbered from 1 in reading order.
                    scope.setTemplate(m);
                    scope.setSeq(scopes.size() + 1);
                    scopes.add(scope);
                }
                m.setPaperTemplateDimFieldScopeEntry(scopes);
            }
        }
    }

    /** The id, null where none is set (as the scope page hands a row back). */
    private static Long idOrNull(Object value) {
        long id = idOf(value);
        // For example, a missing member or the text "abc" gives null, while "42" gives 42.
        return id == 0L ? null : id;
    }

    /**
     * A loaded object is reduced to its primary key, a Number to its longValue, and a non-blank
     * string is trimmed and parsed. null, blank text, unparsable text and any other type give 0.
     */
    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            // The key then goes through the checks below, so a key held either as a number or as a
            // numeric string works.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            // longValue truncates, so a decimal such as 12.7 gives 12.
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                // A malformed string such as "12a", or one beyond the long range, yields 0 instead
                // of an exception.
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
