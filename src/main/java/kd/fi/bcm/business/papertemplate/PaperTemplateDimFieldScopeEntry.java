package kd.fi.bcm.business.papertemplate;

public class PaperTemplateDimFieldScopeEntry {
    private long fixvalueid;
    private Long propertyid;
    private long memberid;
    private int scope;
    private String displaymode;
    private long extendFieldId;
    private long dimension;
    private boolean fix;
    private int seq;
    private String name;
    private InnerTradeTemplateModel template;

    public PaperTemplateDimFieldScopeEntry() {
    }

    public long getDimension() {
        return dimension;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public long getExtendFieldId() {
        return extendFieldId;
    }

    public long getFixvalueid() {
        return fixvalueid;
    }

    public long getMemberid() {
        return memberid;
    }

    public Long getPropertyid() {
        return propertyid;
    }

    public int getScope() {
        return scope;
    }

    public boolean isFix() {
        return fix;
    }

    public void setDimension(long dimension) {
        this.dimension = dimension;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }

    public void setExtendFieldId(long extendFieldId) {
        this.extendFieldId = extendFieldId;
    }

    public void setFixvalueid(long fixvalueid) {
        this.fixvalueid = fixvalueid;
    }

    public void setIsFix(boolean fix) {
        this.fix = fix;
    }

    public void setMemberid(long memberid) {
        this.memberid = memberid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPropertyid(Long propertyid) {
        this.propertyid = propertyid;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTemplate(InnerTradeTemplateModel template) {
        this.template = template;
    }
}
