/*
 * Extends the adjustment model with the paper template's own fields: group, template type,
 * catalog, version, effective date and effective periods. genDynamicObject lets AdjustModel build
 * the object and then adds these fields. loadDynaObj2Model lets AdjustModel read the shared
 * fields, then reads its own. It rebuilds the effective periods into a key-to-periods map and a
 * display text, and last loads the group's scenario settings. Creator and create time are also
 * kept here, beside the parent's copies, so callers can read them back as objects.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

public class RptAdjustTemplateModel extends AdjustModel {
    private long group;
    /**
     * The raw stored value, written back unchanged.
     */
    private Object templateType;
    /**
     * Used only by genDynamicObject, and only when the parent left the catalog empty; loading
     * never sets it.
     */
    private PaperTemplateCatalog templateCatalog;
    private Map<String,Object> tmplScene;
    private String effectiveText;
    /**
     * Keys have the form built in loadDynaObj2Model; an empty set stands for all periods.
     */
    private Map<String,Set<Long>> effectiveData;
    private long adjustCatalogId;
    /**
     * Mirrors the value passed to the parent's setter; it stays null until setCreatorId is called,
     * and createTime behaves the same way.
     */
    private Object creatorId;
    private Object createTime;
    private Object versionNumber;
    private Object effectiveDate;

    public RptAdjustTemplateModel() {
    }

    /** The template (bcm_papertemplate): the adjustment's fields with the template's group, type, catalog, version and effective date. */
    @Override
    public DynamicObject genDynamicObject() {
        DynamicObject template = super.genDynamicObject();
        // Written as is, so a group of 0 is stored as 0, unlike the zero-to-null handling of the
        // model id.
        template.set("group", group);
        template.set("templatetype", templateType);
        // A catalog already present on the object is kept; templateCatalog only fills the gap, and
        // only when it is set.
        if (template.get("templatecatalog") == null && templateCatalog != null) {
            template.set("templatecatalog", templateCatalog.getId());
        }
        template.set("versionnumber", versionNumber);
        template.set("effectivedate", effectiveDate);
        return template;
    }

    @Override
    protected String entityNumber() {
        // Replaces AdjustModel's entity number with the paper template entity.
        return "bcm_papertemplate";
    }

    /** A stored template (bcm_papertemplate): the adjustment's fields, its group, type, version, adjustment catalog, effective periods and the group's scenario settings. */
    @Override
    public void loadDynaObj2Model(DynamicObject stored) {
        super.loadDynaObj2Model(stored);
        // The guard skips every field below, including tmplScene, when the source is null.
        if (stored != null) {
            setGroup(stored.getLong("group"));
            setTemplateType(stored.get("templatetype"));
            versionNumber = stored.get("versionnumber");
            effectiveDate = stored.get("effectivedate");
            setAdjustCatalogId(stored.getLong("adjustcatalog"));
            // its effective periods as the editor hands them back on save (PaperTemplateHelper.buildTemplateEffectDate): "seq@yearId@applytype@yearscope" -> period ids
            if (stored.getDataEntityType().getProperty("effective") != null && !stored.getDynamicObjectCollection("effective").isEmpty()) {
                // A TreeMap orders keys as strings, so the text follows string order, e.g. "10@…"
                // comes before "2@…".
                Map<String,Set<Long>> effective = new java.util.TreeMap<>();
                for (DynamicObject row : stored.getDynamicObjectCollection("effective")) {
                    // For example, seq 1, year 0, applytype "1" and a null yearscope give
                    // "1@null@1", while year 5001 and yearscope "2" give "1@5001@1@2".
                    String key = row.getInt("seq") + "@" + (row.getLong("effectiveyear") == 0L ? "null" : String.valueOf(row.getLong("effectiveyear"))) + "@"
                            + row.getString("applytype") + (row.get("yearscope") == null ? "" : "@" + row.getString("yearscope"));
                    // Rows sharing a key merge into one set; a row with period 0 adds nothing, so
                    // a key whose rows all lack a period maps to an empty set.
                    Set<Long> periods = effective.computeIfAbsent(key, k -> new java.util.HashSet<>());
                    if (row.getLong("effectiveperiod") != 0L) {
                        periods.add(row.getLong("effectiveperiod"));
                    }
                }
                setEffectiveData(effective);
                // and the text they give, as the effective-period page gives it (EffectiveYearPeriodUtil.buildPeriodTxt)
                StringBuilder text = new StringBuilder();
                effective.forEach((key, periods) -> {
                    String[] split = key.split("@");
                    // An applytype of "1" takes the 适用 label; any other value takes the 例外 label.
                    text.append("1".equals(split[2]) ? ResManager.loadKDString("适用", "TemplateModel_01", "fi-bcm-business") : ResManager.loadKDString("例外", "TemplateModel_02", "fi-bcm-business"));
                    // A "null" year adds nothing; otherwise the year member's name is read from
                    // the cache.
                    text.append("null".equals(split[1]) ? "" : BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(split[1]), "bcm_fymembertree").getString("name"));
                    // a scope the enum does not name (an import's "3" or "4") gives no word
                    YearScopeEnum scope = YearScopeEnum.getEnumByType(split.length > 3 ? split[3] : YearScopeEnum.THISYEAR.getValue());
                    text.append(scope == null ? "" : scope.getName());
                    // An empty set, built from rows without periods, prints the all-periods label.
                    if (periods.isEmpty()) {
                        text.append(ResManager.loadKDString("所有期间", "TemplateModel_03", "fi-bcm-business"));
                    } else {
                        // All the key's periods are loaded in one cached query, and their names
                        // are appended back to back with no separator.
                        BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree", "id, name, number", new QFilter("id", "in", periods).toArray(), "number")
                                .values().forEach(period -> text.append(period.getString("name")));
                    }
                    // Each key's segment ends with ';', so two keys give two segments, each ending
                    // in ';'.
                    text.append(';');
                });
                setEffectiveText(text.toString());
            }
            // Runs after setGroup so that getGroup returns the group just loaded; the model id
            // comes from the parent's load.
            setTmplScene(PaperTemplateHelper.findTmplScene4Setting(getModelId(), PaperTemplateTypeEnum.PRTADJUST, getGroup()));
        }
    }

    // the creator and time the editor reads back when it saves a new template
    @Override
    public void setCreatorId(long creatorId) {
        super.setCreatorId(creatorId);
        // Boxed to a Long and stored in this class's Object field, which getCreatorId returns.
        this.creatorId = creatorId;
    }

    @Override
    public void setCreateTime(java.util.Date createTime) {
        super.setCreateTime(createTime);
        // Stored in this class's Object field, which getCreateTime returns.
        this.createTime = createTime;
    }

    public long getAdjustCatalogId() {
        return adjustCatalogId;
    }

    public Object getCreateTime() {
        return createTime;
    }

    public Object getCreatorId() {
        return creatorId;
    }

    /**
     * Null until a load finds effective rows or the setter is called.
     */
    public Map<String,Set<Long>> getEffectiveData() {
        return effectiveData;
    }

    /**
     * One segment per effectiveData key, in key order: label, year name, scope word, then period
     * names, followed by ';'.
     */
    public String getEffectiveText() {
        return effectiveText;
    }

    public long getGroup() {
        return group;
    }

    public PaperTemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public Map<String,Object> getTmplScene() {
        return tmplScene;
    }

    /**
     * Loaded from adjustcatalog; genDynamicObject does not write it.
     */
    public void setAdjustCatalogId(long adjustCatalogId) {
        this.adjustCatalogId = adjustCatalogId;
    }

    public void setEffectiveData(Map<String,Set<Long>> effectiveData) {
        this.effectiveData = effectiveData;
    }

    public void setEffectiveText(String effectiveText) {
        this.effectiveText = effectiveText;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    /**
     * Kept as given and written back unchanged by genDynamicObject.
     */
    public void setTemplateType(Object templateType) {
        this.templateType = templateType;
    }

    public void setTmplScene(Map<String,Object> tmplScene) {
        this.tmplScene = tmplScene;
    }
}
