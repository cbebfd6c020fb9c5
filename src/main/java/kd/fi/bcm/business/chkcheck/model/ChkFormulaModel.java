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
    private List<MultiTemplateModel> multiTemplate;
    private Object org;
    private boolean edit;
    private String number;
    private int id;
    private long modelId;
    private String status;
    private CharSequence name;
    private Object allowamount;
    private Object chkeffecttype;
    private boolean umtemp;
    private Collection<DynamicObject> mulCslscheme;
    private Date createTime;
    private OrmLocaleValue multiLangName;
    private boolean distcslscheme;
    private Object lformulatemp;
    private List<MemberRangeEntry> mapdim;
    private Object leftformula;
    private Object rightformula;
    private List<MemberRangeEntry> memberRangeEntries;
    private String description;
    private boolean isdistcslscheme;
    private String periodTxt;
    private String rangeTxt;
    private String fixDimTxt;
    private String vFixDimTxt;
    private String mFixDimTxt;

    public ChkFormulaModel() {
    }

    public void addMemberRangeEntries(MemberRangeEntry arg0) {
        if (memberRangeEntries == null) {
            memberRangeEntries = new java.util.ArrayList<>(8);
        }
        memberRangeEntries.add(arg0);
    }

    public DynamicObject genDynamicObject() {
        // TODO behaviour
        return null;
    }

    public Object get(String arg0) {
        // Extra values put by the pages (e.g. "effectivedata"), else the formula's own fields by name.
        if (extras.containsKey(arg0)) {
            return extras.get(arg0);
        }
        switch (arg0) {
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

    public int getId() {
        return id;
    }

    public Object getLeftformula() {
        return leftformula;
    }

    public Object getLformulatemp() {
        return lformulatemp;
    }

    public List<MemberRangeEntry> getMapdim() {
        return mapdim;
    }

    public List<MemberRangeEntry> getMemberRangeEntries() {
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
        return umtemp;
    }

    public boolean isDistcslscheme() {
        return distcslscheme;
    }

    public boolean isEdit() {
        return edit;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // TODO behaviour
    }

    public void put(String arg0, Map<String,Set<Long>> arg1) {
        extras.put(arg0, arg1 == null ? null : new java.util.HashMap<>(arg1));
    }

    public void remove(String arg0) {
        extras.remove(arg0);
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

    public void setId(int id) {
        this.id = id;
    }

    public void setIsdistcslscheme(boolean isdistcslscheme) {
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
