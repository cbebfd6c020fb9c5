/*
 * Carries one dimension field scope row. InnerTradeTemplateModel.genDynamicObject copies each of
 * its getters into a dimscope row of the template entity.
 */
package kd.fi.bcm.business.papertemplate;

import kd.fi.bcm.business.template.model.DynaEntryObject;

/**
 * One row of an inner-trade template's dimension field scope. Its position (seq) and name are
 * kept as entry values, as for other template entry rows; the rest are plain fields.
 */
public class PaperTemplateDimFieldScopeEntry extends DynaEntryObject {
    private static final long serialVersionUID = 1L;

    private Long fixvalueid;
    private Long propertyid;
    private Long memberid;
    private Integer scope;
    private String displaymode;
    /**
     * A long, so it is 0 on rows never given an extended field, and that 0 is what gets written as
     * extendfield.
     */
    private long extendFieldId;
    /**
     * Null when the row is for an extended field rather than a dimension.
     */
    private Long dimension;
    /**
     * Set through setIsFix and read through isFix; false until set.
     */
    private boolean fix;
    /**
     * Transient, so serializing the entry leaves the template out; after deserialization it is
     * null until setTemplate is called again.
     */
    private transient InnerTradeTemplateModel template;

    public PaperTemplateDimFieldScopeEntry() {
    }

    public Long getDimension() {
        return dimension;
    }

    public String getDisplaymode() {
        return displaymode;
    }

    public long getExtendFieldId() {
        return extendFieldId;
    }

    public Long getFixvalueid() {
        return fixvalueid;
    }

    public Long getMemberid() {
        return memberid;
    }

    public Long getPropertyid() {
        return propertyid;
    }

    public Integer getScope() {
        return scope;
    }

    public boolean isFix() {
        return fix;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public void setDisplaymode(String displaymode) {
        this.displaymode = displaymode;
    }

    public void setExtendFieldId(long extendFieldId) {
        this.extendFieldId = extendFieldId;
    }

    public void setFixvalueid(Long fixvalueid) {
        this.fixvalueid = fixvalueid;
    }

    public void setIsFix(boolean fix) {
        this.fix = fix;
    }

    public void setMemberid(Long memberid) {
        this.memberid = memberid;
    }

    public void setPropertyid(Long propertyid) {
        this.propertyid = propertyid;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public void setTemplate(InnerTradeTemplateModel template) {
        this.template = template;
    }
}
