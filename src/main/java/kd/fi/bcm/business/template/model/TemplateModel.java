/*
 * Keeps a template's plain fields as map entries under the entity's field names, and its dimension
 * settings as five typed lists. loadDynaObject copies the fields the source type declares, reduces
 * references to ids, handles a paper template's extra fields, splits rank and rebuilds every entry
 * list from its rows. gen does the reverse into a new bcm_templateentity, writing only keys the
 * map holds and entries the type declares. Accessors read the same map and convert stored numbers,
 * text and dates on the way out.
 */
package kd.fi.bcm.business.template.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A report template (entity bcm_templateentity) held in memory: its field values under the
 * entity's field names, and its dimension settings (viewpoint, page, page property and filter
 * dimensions, and the data areas with their row and column dimensions). It is built from the
 * stored entity by loadDynaObject and turned back into one by genDynamicObject.
 */
public class TemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * The entity that gen creates, whatever entity a model was loaded from.
     */
    public static final String ENTITY = "bcm_templateentity";

    /** Template status: enabled ("1") or disabled ("0"), as the status field holds it. */
    public enum TplStatus {
        ENABLE("1"), DISABLE("0");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }

        public static TplStatus getStatus(Object value) {
            // Compares the value's text, so both "1" and the Integer 1 give ENABLE; an unknown
            // value such as "2" gives null, as does null.
            if (value == null) {
                return null;
            }
            for (TplStatus s : values()) {
                if (s.statuValue.equals(value.toString())) {
                    return s;
                }
            }
            return null;
        }
    }

    /** What a template is for: filling in reports ("1") or querying data ("2"). */
    public enum UsageEnum {
        WEAVE("1"), QUERY("2");

        private final String statuValue;

        UsageEnum(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    /** Plain fields copied between the model and the entity. */
    private static final List<String> FIELDS = Arrays.asList("number", "name", "templatetype", "group", "usage",
            "status", "issavebydim", "spreadjson", "data", "rptdata", "rptspreadjson", "versionnumber", "sequence",
            "description", "dataunit", "accountreclass", "isonlyread", "autocalculate", "allowaddic", "createtime",
            "modifytime", "versionstatus", "effectivedate", "expiringdate", "uncheckentity", "varbase", "varjson",
            "isshowdescription", "iscirculardefine", "isdefaulthasauth", "ischeckstatus", "isoldtemplate",
            "isfintemplate", "effectivetext", "versiondescription");

    /** Reference fields stored by id. */
    private static final List<String> REFS = Arrays.asList("model", "creator", "modifier", "createorg", "permclass");

    /** A stored paper template's own fields that its sheet editor keeps (layout, relation types, extended model; the last four by id). */
    private static final List<String> PAPER_FIELDS = Arrays.asList("mutiname", "spreadtype", "showtype", "floatfieldorder",
            "invrelationtype", "scenario", "process", "extdimid", "templatecatalog");

    /**
     * The five lists are final and are emptied and refilled in place by loadDynaObject, so the
     * lists the getters hand out stay live.
     */
    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>();

    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>();

    private final List<PageDimPropEntry> pagePropEntries = new ArrayList<>();

    private final List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>();

    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();

    public TemplateModel() {
        setDataEntityNumber(ENTITY);
        // A new template has its id, and a group of its own versions, from the start: its editor page and its save key by them.
        setId(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        setGroup(kd.fi.bcm.common.util.GlobalIdUtil.genGlobalLongId());
        // A template is a financial one unless it is saved as non-financial information.
        setIsFinTemplate(true);
    }

    // ------------------------------------------------------------------ loading and saving

    /** Fills the model from a stored template entity (fields and all dimension entries). */
    public TemplateModel loadDynaObject(DynamicObject dy) {
        // The id is taken unconditionally, unlike the other fields, which are copied only when the
        // source type declares them.
        setId(dy.getLong("id"));
        for (String f : FIELDS) {
            if (has(dy, f)) {
                // Values are stored as the entity holds them, so the accessors below must cope
                // with numbers, strings or dates of whatever type the field has.
                put(f, dy.get(f));
            }
        }
        for (String f : REFS) {
            if (has(dy, f)) {
                Object v = dy.get(f);
                // permclass keeps its raw value, a data entity or an id, while the other
                // references are reduced to a long. For example, a creator data entity with
                // primary key 1001 is stored as 1001.
                if ("permclass".equals(f)) {
                    put(f, v);
                } else {
                    put(f, toLong(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
                }
            }
        }
        // isoldtemplate is put after the field loop, so it overrides any stored value. Every paper
        // field is put, as null when the type lacks it, and data entities are reduced to their
        // primary key. templatecatalog is then not a TemplateCatalog, so getTemplateCatalog gives
        // null, and since these keys are not in FIELDS, gen does not write them.
        if ("bcm_papertemplate".equals(dy.getDataEntityType().getName())) { // a stored one: its editor saves it as an old template
            put("isoldtemplate", true);
            for (String f : PAPER_FIELDS) {
                Object v = has(dy, f) ? dy.get(f) : null;
                put(f, v instanceof DynamicObject ? toLong(((DynamicObject) v).getPkValue()) : v);
            }
        } else if (has(dy, "templatecatalog")) {
            Object c = dy.get("templatecatalog");
            TemplateCatalog catalog = new TemplateCatalog();
            if (c instanceof DynamicObject) {
                catalog.loadSimple((DynamicObject) c);
            } else if (c != null) {
                catalog.setId(toLong(c));
            }
            setTemplateCatalog(catalog);
        }
        if (has(dy, "rank") && dy.getString("rank") != null && !dy.getString("rank").isEmpty()) {
            // The parts are wrapped in an ArrayList so callers can add or remove items. For
            // example, "Account,Entity" gives [Account, Entity], and split drops trailing empty
            // parts.
            setRank(new ArrayList<>(Arrays.asList(dy.getString("rank").split(","))));
        }
        // Emptying first makes a second load on the same model replace its entries instead of
        // appending to them.
        clearEntries();
        if (has(dy, ViewPointDimensionEntry.ENTRY)) {
            // A throwaway entry of each kind parses the whole collection into a list of entries,
            // and the supplier gives each new entry this model as its template.
            viewPointDimensionEntries.addAll(new ViewPointDimensionEntry(this)
                    .loadDynaObject(dy.getDynamicObjectCollection(ViewPointDimensionEntry.ENTRY), () -> this));
        }
        if (has(dy, PageDimensionEntry.ENTRY)) {
            pageDimensionEntries.addAll(new PageDimensionEntry(this)
                    .loadDynaObject(dy.getDynamicObjectCollection(PageDimensionEntry.ENTRY), () -> this));
        }
        if (has(dy, PageDimPropEntry.ENTRY)) {
            pagePropEntries.addAll(new PageDimPropEntry(this)
                    .loadDynaObject(dy.getDynamicObjectCollection(PageDimPropEntry.ENTRY), () -> this));
        }
        if (has(dy, FilterDimensionEntry.ENTRY)) {
            filterDimensionEntries.addAll(new FilterDimensionEntry(this)
                    .loadDynaObject(dy.getDynamicObjectCollection(FilterDimensionEntry.ENTRY), () -> this));
        }
        if (has(dy, AreaRangeEntry.ENTRY)) {
            // Each area row becomes one AreaRangeEntry loaded from that row.
            for (DynamicObject row : dy.getDynamicObjectCollection(AreaRangeEntry.ENTRY)) {
                areaRangeEntries.add(new AreaRangeEntry(this).load(row));
            }
        }
        return this;
    }

    /** Same as loadDynaObject. */
    public void loadDynaObj2Model(DynamicObject dy) {
        loadDynaObject(dy);
    }

    /** A new model of the stored template entity. */
    public static TemplateModel genTemplateModelBy(DynamicObject dy) {
        // The constructor first gives the new model a fresh id and group. The load then overwrites
        // the id, and also the group when the source type has a group field.
        return new TemplateModel().loadDynaObject(dy);
    }

    /** A model of the stored template entity, for reading only (callers do not save it back). */
    public static TemplateModel genImmutableModel(DynamicObject dy) {
        return genTemplateModelBy(dy);
    }

    private void clearEntries() {
        viewPointDimensionEntries.clear();
        pageDimensionEntries.clear();
        pagePropEntries.clear();
        filterDimensionEntries.clear();
        areaRangeEntries.clear();
    }

    /** A template entity with the model's fields and dimension entries (and its id when it has one). */
    public DynamicObject genDynamicObject() {
        return gen(false);
    }

    /**
     * As genDynamicObject, but the report's own spread and data (rptspreadjson, rptdata) stand in
     * for the template's where the model holds them.
     */
    public DynamicObject genAbsoluteDynamicObject() {
        return gen(true);
    }

    private DynamicObject gen(boolean reportVersion) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // The constructor sets an id, so 0 occurs only when an id of 0 was set or loaded; the id
        // is then left as newDynamicObject created it.
        if (getId() != 0L) {
            dy.set("id", getId());
        }
        for (String f : FIELDS) {
            // Only keys present in the map are written, so a field never set keeps the new
            // entity's default; a key mapped to null is written as null.
            if (containsKey(f)) {
                dy.set(f, get(f));
            }
        }
        // This must follow the field loop, which has already written the template's own spreadjson
        // and data. With rptspreadjson set, spreadjson ends up holding the report's spread; with
        // rptdata null, the template's data stays.
        if (reportVersion) {
            if (getRptSpreadJson() != null && has(dy, "spreadjson")) {
                dy.set("spreadjson", getRptSpreadJson());
            }
            if (getRptData() != null && has(dy, "data")) {
                dy.set("data", getRptData());
            }
        }
        for (String f : REFS) {
            if (containsKey(f)) {
                Object v = get(f);
                // References stored as models are written by their id; longs, and a raw permclass
                // value, are written as held.
                dy.set(f, v instanceof DynaEntityObject ? ((DynaEntityObject) v).getId() : v);
            }
        }
        if (getTemplateCatalog() != null) {
            dy.set("templatecatalog", getTemplateCatalog().getId());
        }
        if (getRank() != null) {
            // Joins with commas, the form loadDynaObject splits: [Account, Entity] gives
            // "Account,Entity".
            dy.set("rank", String.join(",", getRank()));
        }
        // Each entry list is written only when the created entity's type declares that entry.
        if (has(dy, ViewPointDimensionEntry.ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(ViewPointDimensionEntry.ENTRY);
            for (ViewPointDimensionEntry e : viewPointDimensionEntries) {
                // Viewpoint and area entries each fill one new row, while page, page property and
                // filter entries add their own rows to the collection, one per member or value.
                e.fill(rows.addNew());
            }
        }
        if (has(dy, PageDimensionEntry.ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(PageDimensionEntry.ENTRY);
            for (PageDimensionEntry e : pageDimensionEntries) {
                e.fill(rows);
            }
        }
        if (has(dy, PageDimPropEntry.ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(PageDimPropEntry.ENTRY);
            for (PageDimPropEntry e : pagePropEntries) {
                e.fill(rows);
            }
        }
        if (has(dy, FilterDimensionEntry.ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(FilterDimensionEntry.ENTRY);
            for (FilterDimensionEntry e : filterDimensionEntries) {
                e.fill(rows);
            }
        }
        if (has(dy, AreaRangeEntry.ENTRY)) {
            DynamicObjectCollection rows = dy.getDynamicObjectCollection(AreaRangeEntry.ENTRY);
            for (AreaRangeEntry e : areaRangeEntries) {
                e.fill(rows.addNew());
            }
        }
        return dy;
    }

    private static boolean has(DynamicObject dy, String field) {
        // True when the entity's type declares the field, whether or not the field holds a value.
        return dy.getDataEntityType().getProperty(field) != null;
    }

    // ------------------------------------------------------------------ dimension settings

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }

    public void addTemplateFilterDimensionEntry(FilterDimensionEntry entry) {
        filterDimensionEntries.add(entry);
    }

    public void setTemplateFilterDimensionEntry(List<FilterDimensionEntry> entries) {
        // Clears, then copies, so later changes to the given list don't reach the model; passing
        // the model's own list leaves it empty, because it is cleared before the copy.
        filterDimensionEntries.clear();
        filterDimensionEntries.addAll(entries);
    }

    public void clearFilterDimensionEntry() {
        filterDimensionEntries.clear();
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    /** The data area with the given cell range; null when the template has none. */
    public AreaRangeEntry findAreaByArea(String areaRange) {
        for (AreaRangeEntry area : areaRangeEntries) {
            // Matching needs an exact, non-null cell range; the first area with that range wins,
            // and a null argument gives null.
            if (areaRange != null && areaRange.equals(area.getAreaRange())) {
                return area;
            }
        }
        return null;
    }

    /** The order of the dimensions (by number) in which report data is ranked. */
    @SuppressWarnings("unchecked")
    public List<String> getRank() {
        // An unchecked cast of whatever is stored under rank; loadDynaObject and setRank store a
        // list of dimension numbers.
        return (List<String>) get("rank");
    }

    public void setRank(List<String> rank) {
        put("rank", rank);
    }

    public void clearRank() {
        remove("rank");
    }

    // ------------------------------------------------------------------ fields

    public long getModelId() {
        return getLong("model");
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public void setModelId(Long modelId) {
        // A null id is stored as 0, the same value getModelId gives when no model is set.
        put("model", modelId == null ? 0L : modelId);
    }

    public Integer getTemplateType() {
        Object v = get("templatetype");
        if (v == null) {
            return null;
        }
        // setTemplateType stores the type as text, so "3" and 3 both read back as 3; text that is
        // not a number throws NumberFormatException.
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public void setTemplateType(Integer templateType) {
        // Stored as text, so 3 becomes "3"; a null type stores null under the key.
        put("templatetype", templateType == null ? null : String.valueOf(templateType));
    }

    public TemplateCatalog getTemplateCatalog() {
        Object v = get("templatecatalog");
        // Only a TemplateCatalog object counts; a catalog held as a bare id, as for paper
        // templates, reads as null.
        return v instanceof TemplateCatalog ? (TemplateCatalog) v : null;
    }

    public void setTemplateCatalog(TemplateCatalog catalog) {
        put("templatecatalog", catalog);
    }

    public long getGroup() {
        // The group shared by a template's versions. The constructor sets a fresh group, which a
        // load replaces when the source has a group field.
        return getLong("group");
    }

    public void setGroup(long group) {
        put("group", group);
    }

    public String getUsage() {
        return getString("usage");
    }

    public void setUsage(String usage) {
        put("usage", usage);
    }

    public TplStatus getStatus() {
        // A status of "1" maps to ENABLE and "0" to DISABLE; anything else, or no status, gives
        // null.
        return TplStatus.getStatus(get("status"));
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public boolean isSaveByDim() {
        return getBool("issavebydim");
    }

    public void setSaveByDim(boolean saveByDim) {
        put("issavebydim", saveByDim);
    }

    public void setSaveByDim(Boolean saveByDim) {
        // A null flag is stored as false, as in the other Boolean setters below.
        put("issavebydim", saveByDim != null && saveByDim);
    }

    public String getSpreadJson() {
        return getString("spreadjson");
    }

    public void setSpreadJson(String spreadJson) {
        put("spreadjson", spreadJson);
    }

    public String getData() {
        return getString("data");
    }

    public void setData(String data) {
        put("data", data);
    }

    /** The spread of the report made from the template, where it differs from the template's. */
    public String getRptSpreadJson() {
        return getString("rptspreadjson");
    }

    public void setRptSpreadJson(String rptSpreadJson) {
        put("rptspreadjson", rptSpreadJson);
    }

    public String getRptData() {
        return getString("rptdata");
    }

    public void setRptData(String rptData) {
        put("rptdata", rptData);
    }

    public BigDecimal getVersionNumber() {
        // Null when no version number is set; a stored double or string is turned into a
        // BigDecimal through its text.
        return getBigDecimal("versionnumber");
    }

    public void setVersionNumber(BigDecimal versionNumber) {
        put("versionnumber", versionNumber);
    }

    public Integer getSequence() {
        Object v = get("sequence");
        if (v == null) {
            return null;
        }
        // Same conversion as getTemplateType: numbers through intValue, text parsed after
        // trimming, null kept as null.
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    public void setSequence(Integer sequence) {
        put("sequence", sequence);
    }

    public String getDescription() {
        return getString("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public String getDataUnit() {
        return getString("dataunit");
    }

    public void setDataUnit(String dataUnit) {
        put("dataunit", dataUnit);
    }

    public String getAccountreclass() {
        return getString("accountreclass");
    }

    public void setAccountreclass(String accountreclass) {
        put("accountreclass", accountreclass);
    }

    public boolean getIsOnlyRead() {
        return getBool("isonlyread");
    }

    public void setIsOnlyRead(boolean isOnlyRead) {
        put("isonlyread", isOnlyRead);
    }

    public void setIsOnlyRead(Boolean isOnlyRead) {
        put("isonlyread", isOnlyRead != null && isOnlyRead);
    }

    public boolean isAutoCalculate() {
        return getBool("autocalculate");
    }

    public void setAutoCalculate(Boolean autoCalculate) {
        put("autocalculate", autoCalculate != null && autoCalculate);
    }

    public boolean isAllowaddic() {
        return getBool("allowaddic");
    }

    public void setAllowaddic(Boolean allowaddic) {
        put("allowaddic", allowaddic != null && allowaddic);
    }

    public boolean isFinTemplate() {
        return getBool("isfintemplate");
    }

    public void setIsFinTemplate(boolean finTemplate) {
        put("isfintemplate", finTemplate);
    }

    /** A template saved in the old format (before templates were saved by dimension settings). */
    public boolean isOldTemplate() {
        // loadDynaObject sets this to true for every bcm_papertemplate source.
        return getBool("isoldtemplate");
    }

    public void setIsOldTemplate(boolean oldTemplate) {
        put("isoldtemplate", oldTemplate);
    }

    public Boolean getIsShowDescription() {
        // Three states: null when the key was never set, otherwise the flag as getBool reads it.
        return containsKey("isshowdescription") ? getBool("isshowdescription") : null;
    }

    public void setIsShowDescription(Boolean isShowDescription) {
        put("isshowdescription", isShowDescription);
    }

    public boolean getIsCircularDefine() {
        return getBool("iscirculardefine");
    }

    public void setIsCircularDefine(boolean isCircularDefine) {
        put("iscirculardefine", isCircularDefine);
    }

    public boolean getIsCheckStatus() {
        return getBool("ischeckstatus");
    }

    public void setIsCheckStatus(boolean isCheckStatus) {
        put("ischeckstatus", isCheckStatus);
    }

    public boolean getIsDefaultHasAuth() {
        return getBool("isdefaulthasauth");
    }

    public void setIsDefaultHasAuth(boolean isDefaultHasAuth) {
        put("isdefaulthasauth", isDefaultHasAuth);
    }

    public String getUnCheckEntity() {
        return getString("uncheckentity");
    }

    public void setUnCheckEntity(String unCheckEntity) {
        put("uncheckentity", unCheckEntity);
    }

    public String getVarBase() {
        return getString("varbase");
    }

    public void setVarBase(String varBase) {
        put("varbase", varBase);
    }

    public String getVarJson() {
        return getString("varjson");
    }

    public void setVarJson(String varJson) {
        put("varjson", varJson);
    }

    public String getVersionDescription() {
        return getString("versiondescription");
    }

    public void setVersionDescription(String versionDescription) {
        put("versiondescription", versionDescription);
    }

    public String getVersionStatus() {
        return getString("versionstatus");
    }

    public void setVersionStatus(String versionStatus) {
        put("versionstatus", versionStatus);
    }

    /** The periods a template version applies to, by scenario/year key. */
    @SuppressWarnings("unchecked")
    public Map<String, java.util.Set<Long>> getEffectivedata() {
        // An unchecked cast; effectivedata is not among FIELDS, so it lives only in the model and
        // gen does not write it.
        return (Map<String, java.util.Set<Long>>) get("effectivedata");
    }

    public void setEffectivedata(Map<String, java.util.Set<Long>> effectivedata) {
        put("effectivedata", effectivedata);
    }

    public String getEffectivetext() {
        return getString("effectivetext");
    }

    public void setEffectivetext(String effectivetext) {
        put("effectivetext", effectivetext);
    }

    public Date getEffectiveDate() {
        // A direct cast, so a stored value of another type, such as a timestamp held as a Long,
        // throws ClassCastException.
        return (Date) get("effectivedate");
    }

    public void setEffectiveDate(Date effectiveDate) {
        put("effectivedate", effectiveDate);
    }

    public Date getExpiringDate() {
        return (Date) get("expiringdate");
    }

    public void setExpiringDate(Date expiringDate) {
        put("expiringdate", expiringDate);
    }

    public long getCreatorId() {
        // Reads the id stored by loadDynaObject or the setter; a creator held as a model or a data
        // entity also yields its id through toLong.
        return getLong("creator");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public long getModifierId() {
        return getLong("modifier");
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public long getCreateOrgId() {
        return getLong("createorg");
    }

    public void setCreateOrgId(long createOrgId) {
        put("createorg", createOrgId);
    }

    public Date getCreateTime() {
        return (Date) get("createtime");
    }

    public void setCreateTime(Date createTime) {
        put("createtime", createTime);
    }

    public Date getModifyTime() {
        return (Date) get("modifytime");
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }
}
