package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import kd.fi.bcm.business.template.model.Dimension;

public class MemberRangeEntry implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private Dimension dimension;
    private List<ChkMember> allMembProperties;

    // The formula the range belongs to.
    private final transient ChkFormulaModel formula;

    public MemberRangeEntry(ChkFormulaModel arg0) {
        this.formula = arg0;
        this.allMembProperties = new java.util.ArrayList<>(8);
    }

    public void addMembProperty(ChkMember arg0) {
        if (allMembProperties == null) {
            allMembProperties = new java.util.ArrayList<>(8);
        }
        allMembProperties.add(arg0);
    }

    public Object get(String arg0) {
        // Property-style access used by list plugins: "dimension" and "properties" (the members).
        if ("dimension".equals(arg0)) {
            return dimension;
        }
        if ("properties".equals(arg0) || "allMembProperties".equals(arg0)) {
            if (allMembProperties == null) {
                allMembProperties = new java.util.ArrayList<>(8);
            }
            return allMembProperties;
        }
        if ("formula".equals(arg0)) {
            return formula;
        }
        return null;
    }

    public List<ChkMember> getAllMembProperties() {
        return allMembProperties;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
}
