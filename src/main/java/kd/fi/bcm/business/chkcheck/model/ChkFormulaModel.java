/*
 * Holds one check formula's settings (a bcm_chkformulasetting record) as a serializable model that
 * pages can edit. loadDynaObj2Model reads a stored record into the fields, the template list and
 * the member range entries, grouping the range rows by dimension. Setters and get(key) let callers
 * change and read it, and genDynamicObject writes it back to a record ready to save. The compare
 * type and any page values are kept only in the extras map. That map is shared by get,
 * getComparetype, setComparetype, put, remove and genDynamicObject, and its keys shadow the named
 * fields in get.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class ChkFormulaModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Stays null until loadDynaObj2Model or setMultiTemplate sets it; loadDynaObj2Model always
     * replaces it with a fresh list.
     */
    private List<MultiTemplateModel> multiTemplate;
    private Object org;
    private boolean edit;
    private String number;
    /**
     * Zero means the formula is not stored yet: genDynamicObject then builds a new record instead
     * of loading one.
     */
    private long id;
    /**
     * Used by loadDynaObj2Model to fetch the latest template of each group, so the model id must
     * be read before the templates are.
     */
    private long modelId;
    private String status;
    private CharSequence name;
    private Object allowamount;
    private Object chkeffecttype;
    private boolean umtemp;
    private Collection<DynamicObject> mulCslscheme;
    /**
     * Written only when genDynamicObject creates a new record, defaulting to the current time; a
     * loaded record keeps its own createtime.
     */
    private Date createTime;
    /**
     * When set, genDynamicObject writes this in place of the plain name.
     */
    private OrmLocaleValue multiLangName;
    private boolean distcslscheme;
    private Object lformulatemp;
    private Object rformulatemp;
    private Object leftformula;
    private Object rightformula;
    /**
     * One entry per dimension, in the order their first range row appeared when loaded; each entry
     * holds that dimension's members.
     */
    private List<MemberRangeEntry> memberRangeEntries = new java.util.ArrayList<>(8);
    private String description;
    private boolean isdistcslscheme;
    private String periodTxt;
    private String rangeTxt;
    private String fixDimTxt;
    private String vFixDimTxt;
    private String mFixDimTxt;

    public ChkFormulaModel() {
    }

    /**
     * Recreates the list if it has become null, then appends; it does not merge an entry whose
     * dimension is already present.
     */
    public void addMemberRangeEntries(MemberRangeEntry entry) {
        if (memberRangeEntries == null) {
            memberRangeEntries = new java.util.ArrayList<>(8);
        }
        memberRangeEntries.add(entry);
    }

    public DynamicObject genDynamicObject() {
        // The bcm_chkformulasetting record of this formula: the saved one when the formula has an
        // id, else a new one; header fields and the member range rows are written from the model.
        // Its effective rows are left out: the main page's save writes them (CheckedSetMainPlugin.saveEffectiveInfo).
        DynamicObject obj = null;
        if (id != 0) {
            // If no record has this id, obj stays null and the new-record branch below runs, so
            // the saved object gets a fresh record's createtime.
            obj = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bcm_chkformulasetting");
        }
        if (obj != null) {
            // Old effective rows are dropped here, so saving this object on its own leaves the
            // record with none.
            obj.getDynamicObjectCollection("effective").clear();
        }
        if (obj == null) {
            obj = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
            obj.set("createtime", createTime != null ? createTime : new Date());
        }
        obj.set("number", number);
        obj.set("name", multiLangName != null ? multiLangName : name);
        obj.set("model", modelId);
        obj.set("status", status);
        obj.set("description", description);
        obj.set("org", org);
        obj.set("lformulatemp", lformulatemp);
        obj.set("rformulatemp", rformulatemp);
        // Null when the compare type was never set, for example on a judge formula.
        obj.set("comparetype", extras.get("comparetype"));
        obj.set("leftformula", leftformula);
        obj.set("rightformula", rightformula);
        obj.set("allowamount", allowamount);
        obj.set("chkeffecttype", chkeffecttype);
        obj.set("rangetxt", rangeTxt);
        obj.set("fixdimtxt", fixDimTxt);
        obj.set("vfixdimtxt", vFixDimTxt);
        obj.set("mfixdimtxt", mFixDimTxt);
        kd.bos.dataentity.entity.DynamicObjectCollection ranges = obj.getDynamicObjectCollection("memberrange");
        // The range rows are rebuilt from scratch each time, so removed members disappear and seq
        // restarts at 1.
        ranges.clear();
        int seq = 1;
        if (memberRangeEntries != null) {
            for (MemberRangeEntry entry : memberRangeEntries) {
                // An entry with no members writes no row, so its dimension is not stored and will
                // not come back on the next load.
                if (entry.getAllMembProperties() == null) {
                    continue;
                }
                // One row per member, each carrying its entry's dimension id. Example: an Account
                // entry with two members followed by an Entity entry with one gives rows seq 1 and
                // 2 for Account and seq 3 for Entity.
                for (ChkMember member : entry.getAllMembProperties()) {
                    DynamicObject row = ranges.addNew();
                    row.set("dimension", entry.getDimension() == null ? null : Long.valueOf(entry.getDimension().getId()));
                    row.set("memberid", member.getId());
                    row.set("membbound", member.getScope());
                    row.set("limittype", member.getLimittype());
                    // A member with a custom property is a property member, else a dimension member.
                    row.set("membboundtype", member.getCustomProperty() != null
                            ? kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum.PROPERTY.getMemberType()
                            : kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum.DIMENSION.getMemberType());
                    // Zero marks "no property"; loadDynaObj2Model reads a zero propertyid back as
                    // no custom property.
                    row.set("propertyid", member.getCustomProperty() == null ? 0L : member.getCustomProperty().getId());
                    row.set("seq", seq++);
                }
            }
        }
        return obj;
    }

    public Object get(String key) {
        // Extra values put by the pages (e.g. "effectivedata"), else the formula's own fields by name.
        if (extras.containsKey(key)) {
            return extras.get(key);
        }
        switch (key) {
            case "id":
                return Long.valueOf(id);
            case "number":
                return number;
            case "name":
                return name;
            case "model":
            case "modelId":
                return modelId;
            case "status":
                return status;
            case "description":
                return description;
            case "org":
                return org;
            case "leftformula":
                return leftformula;
            case "rightformula":
                return rightformula;
            case "allowamount":
                return allowamount;
            case "chkeffecttype":
                return chkeffecttype;
            default:
                return null;
        }
    }

    // Values put by key (e.g. "effectivedata": year/period ids of the formula's effective range).
    private final java.util.HashMap<String, Object> extras = new java.util.HashMap<>(4);


    public Object getAllowamount() {
        return allowamount;
    }

    public Object getChkeffecttype() {
        return chkeffecttype;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public Object getLeftformula() {
        return leftformula;
    }

    public Object getLformulatemp() {
        return lformulatemp;
    }

    public Object getRformulatemp() {
        return rformulatemp;
    }

    /** The comparison of the two sides (CHKTypeEnum index); a judge formula has none. */
    public Object getComparetype() {
        return extras.get("comparetype");
    }

    public void setLeftformula(Object leftformula) {
        this.leftformula = leftformula;
    }

    public void setRightformula(Object rightformula) {
        this.rightformula = rightformula;
    }

    public void setLformulatemp(Object lformulatemp) {
        this.lformulatemp = lformulatemp;
    }

    public void setRformulatemp(Object rformulatemp) {
        this.rformulatemp = rformulatemp;
    }

    public void setComparetype(Object comparetype) {
        extras.put("comparetype", comparetype);
    }

    /** The mapping dimensions: the range entries whose members apply in common (not an in- or out-of-range limit). */
    public List<MemberRangeEntry> getMapdim() {
        // An entry is included if any one of its members has the common limit type. Example:
        // members with limit types common and out-of-range make the entry count. A member with a
        // null limit type never matches.
        List<MemberRangeEntry> mapdim = new java.util.ArrayList<>(4);
        // Relies on memberRangeEntries being non-null; it starts as an empty list and
        // loadDynaObj2Model replaces it with another list.
        for (MemberRangeEntry entry : memberRangeEntries) {
            if (entry.getAllMembProperties() != null && entry.getAllMembProperties().stream().anyMatch(member ->
                    kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.COMMON.getLimitType().equals(member.getLimittype()))) {
                mapdim.add(entry);
            }
        }
        return mapdim;
    }

    public List<MemberRangeEntry> getMemberRangeEntries() {
        // Returns the model's own list, so adding to or removing from it changes this model.
        return memberRangeEntries;
    }

    public long getModelId() {
        return modelId;
    }

    public Collection<DynamicObject> getMulCslscheme() {
        return mulCslscheme;
    }

    public OrmLocaleValue getMultiLangName() {
        return multiLangName;
    }

    public List<MultiTemplateModel> getMultiTemplate() {
        return multiTemplate;
    }

    public CharSequence getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getOrg() {
        return org;
    }

    public Object getRightformula() {
        return rightformula;
    }

    public boolean getUmtemp() {
        // True after a load that found at least one template.
        return umtemp;
    }

    public boolean isDistcslscheme() {
        return isdistcslscheme;
    }

    public boolean isEdit() {
        return edit;
    }

    public void loadDynaObj2Model(DynamicObject setting) {
        // Reads a bcm_chkformulasetting record (header fields, templates and member range rows) into the model, a stored formula's (edit).
        if (setting == null) {
            // A null record leaves the model unchanged, including its edit flag.
            return;
        }
        // Marks the model as a stored formula's.
        edit = true;
        id = setting.getLong("id");
        number = setting.getString("number");
        name = setting.getString("name");
        multiLangName = new OrmLocaleValue(setting.getString("name"));
        // The model can come as a reference object or as a raw id; if it is absent, the previous
        // modelId stays.
        if (setting.get("model") instanceof DynamicObject) {
            modelId = setting.getDynamicObject("model").getLong("id");
        } else if (setting.get("model") != null) {
            modelId = setting.getLong("model");
        }
        status = setting.getString("status");
        description = setting.getString("description");
        org = setting.get("org");
        lformulatemp = setting.get("lformulatemp");
        rformulatemp = setting.get("rformulatemp");
        // The compare type goes to extras, where getComparetype and genDynamicObject look for it.
        extras.put("comparetype", setting.get("comparetype"));
        leftformula = setting.get("leftformula");
        rightformula = setting.get("rightformula");
        allowamount = setting.get("allowamount");
        chkeffecttype = setting.get("chkeffecttype");
        createTime = setting.getDate("createtime");
        rangeTxt = setting.getString("rangetxt");
        fixDimTxt = setting.getString("fixdimtxt");
        vFixDimTxt = setting.getString("vfixdimtxt");
        mFixDimTxt = setting.getString("mfixdimtxt");
        // its templates as the basic page keeps them (each with the latest template of its group), a formula of templates if any
        multiTemplate = new java.util.ArrayList<>(4);
        // Maps a group id to the latest template id in that group.
        Map<Long, Long> lastOfGroup = kd.fi.bcm.business.serviceHelper.TemplateServiceHelper.getGroupId2LastTempIdMap(modelId);
        // A record without a multitemplate property yields no templates, so umtemp ends up false.
        for (DynamicObject row : setting.containsProperty("multitemplate") ? setting.getDynamicObjectCollection("multitemplate")
                : new kd.bos.dataentity.entity.DynamicObjectCollection()) {
            DynamicObject template = row.getDynamicObject("fbasedataid");
            if (template != null) {
                // Example: template 101 in group 7, whose latest template is 105, becomes (101,
                // 105, its number). If group 7 is missing from the map, it becomes (101, 101, its
                // number).
                MultiTemplateModel one = new MultiTemplateModel(template.getLong("id"), lastOfGroup.getOrDefault(template.getLong("group"),
                        template.getLong("id")), template.getString("number"));
                one.setType(row.getDynamicObjectType());
                one.setBasetype(template.getDynamicObjectType());
                multiTemplate.add(one);
            }
        }
        umtemp = !multiTemplate.isEmpty();
        // Reset before reading, so entries from an earlier load or from addMemberRangeEntries do
        // not remain.
        memberRangeEntries = new java.util.ArrayList<>(8);
        if (!setting.containsProperty("memberrange")) {
            return;
        }
        // Groups the rows by dimension id in first-seen order. Example: rows (dim 5, a), (dim 9,
        // b), (dim 5, c) give two entries: dim 5 holding [a, c] and dim 9 holding [b].
        java.util.Map<Long, MemberRangeEntry> byDim = new java.util.LinkedHashMap<>();
        for (DynamicObject row : setting.getDynamicObjectCollection("memberrange")) {
            Object dimValue = row.get("dimension");
            DynamicObject dimObj = null;
            if (dimValue instanceof DynamicObject) {
                dimObj = (DynamicObject) dimValue;
            } else if (dimValue instanceof Number && ((Number) dimValue).longValue() != 0L) {
                dimObj = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_dimension",
                        "id,number,name,shortnumber,membermodel",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", ((Number) dimValue).longValue())});
            }
            if (dimObj == null) {
                continue;
            }
            long dimId = dimObj.getLong("id");
            MemberRangeEntry entry = byDim.get(dimId);
            // The first row of a dimension creates its entry and a Dimension copied from the
            // bcm_dimension fields; later rows of that dimension only add their member to it.
            if (entry == null) {
                entry = new MemberRangeEntry(this);
                kd.fi.bcm.business.template.model.Dimension dim = new kd.fi.bcm.business.template.model.Dimension();
                dim.setId(dimId);
                dim.setNumber(dimObj.getString("number"));
                dim.setName(dimObj.getString("name"));
                dim.setShortNumber(dimObj.getString("shortnumber"));
                dim.setMemberEntityNumber(dimObj.getString("membermodel"));
                entry.setDimension(dim);
                byDim.put(dimId, entry);
                memberRangeEntries.add(entry);
            }
            ChkMember member = new ChkMember();
            member.setDimension(entry.getDimension());
            member.setId(row.getLong("memberid"));
            member.setScope(row.getInt("membbound"));
            member.setLimittype(row.getString("limittype"));
            member.setMembboundtype(row.getString("membboundtype"));
            long propertyId = row.getLong("propertyid");
            // A zero propertyid means no custom property, matching what genDynamicObject writes.
            if (propertyId != 0L) {
                kd.fi.bcm.business.template.model.CustomProperty p = new kd.fi.bcm.business.template.model.CustomProperty();
                p.setId(propertyId);
                member.setCustomProperty(p);
            }
            String memberEntity = entry.getDimension().getMemberEntityNumber();
            // The member's number and name are looked up in the dimension's member entity, one
            // query per row; if nothing is found, both stay unset.
            if (memberEntity != null && !memberEntity.isEmpty() && member.getId() != 0L) {
                DynamicObject mem = kd.bos.servicehelper.QueryServiceHelper.queryOne(memberEntity, "id,number,name",
                        new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", member.getId())});
                if (mem != null) {
                    member.setNumber(mem.getString("number"));
                    member.setName(mem.getString("name"));
                }
            }
            entry.addMembProperty(member);
        }
    }

    public void put(String key, Map<String,Set<Long>> idsByDimension) {
        // Stores a new HashMap holding the same Set objects, so later key changes to the caller's
        // map do not show here, but changes to those sets do. A null map stores the key with null,
        // which hides a same-named field in get.
        extras.put(key, idsByDimension == null ? null : new java.util.HashMap<>(idsByDimension));
    }

    public void remove(String key) {
        // Once the key is removed, get falls back to the field of that name, if it has a case for
        // it.
        extras.remove(key);
    }

    public void setAllowamount(Object allowamount) {
        this.allowamount = allowamount;
    }

    public void setChkeffecttype(Object chkeffecttype) {
        this.chkeffecttype = chkeffecttype;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public void setFixDimTxt(String fixDimTxt) {
        this.fixDimTxt = fixDimTxt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsdistcslscheme(boolean isdistcslscheme) {
        // Sets the flag that isDistcslscheme returns.
        this.isdistcslscheme = isdistcslscheme;
    }

    public void setMFixDimTxt(String mFixDimTxt) {
        this.mFixDimTxt = mFixDimTxt;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void setMulCslscheme(Collection<DynamicObject> mulCslscheme) {
        this.mulCslscheme = mulCslscheme;
    }

    public void setMultiLangName(OrmLocaleValue multiLangName) {
        this.multiLangName = multiLangName;
    }

    public void setMultiTemplate(List<MultiTemplateModel> multiTemplate) {
        this.multiTemplate = multiTemplate;
    }

    public void setName(CharSequence name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOrg(Object org) {
        this.org = org;
    }

    public void setPeriodTxt(String periodTxt) {
        this.periodTxt = periodTxt;
    }

    public void setRangeTxt(String rangeTxt) {
        this.rangeTxt = rangeTxt;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUmtemp(boolean umtemp) {
        this.umtemp = umtemp;
    }

    public void setVFixDimTxt(String vFixDimTxt) {
        this.vFixDimTxt = vFixDimTxt;
    }
}
