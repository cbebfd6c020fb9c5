/*
 * Holds one dimension and the members chosen for it within a check formula, together with that
 * formula; members are added one at a time with addMembProperty and read back through the getters
 * or by key through get.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import kd.fi.bcm.business.template.model.Dimension;

public class MemberRangeEntry implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    private Dimension dimension;
    private List<ChkMember> allMembProperties;

    // The formula the range belongs to.
    private final transient ChkFormulaModel formula;

    /**
     * The member list starts empty, so getAllMembProperties returns a list right after
     * construction; the transient formula is null in a copy rebuilt by Java deserialization.
     */
    public MemberRangeEntry(ChkFormulaModel formula) {
        this.formula = formula;
        this.allMembProperties = new java.util.ArrayList<>(8);
    }

    public void addMembProperty(ChkMember member) {
        // Creates the list if it is null, then appends; insertion order is kept and the same
        // member can be added more than once.
        if (allMembProperties == null) {
            allMembProperties = new java.util.ArrayList<>(8);
        }
        allMembProperties.add(member);
    }

    public Object get(String key) {
        // Property-style access used by list plugins: "dimension" and "properties" (the members).
        if ("dimension".equals(key)) {
            return dimension;
        }
        // Both keys return the entry's own list, so changes made through the result change this
        // entry.
        if ("properties".equals(key) || "allMembProperties".equals(key)) {
            if (allMembProperties == null) {
                allMembProperties = new java.util.ArrayList<>(8);
            }
            return allMembProperties;
        }
        if ("formula".equals(key)) {
            return formula;
        }
        // Any other key, null included, yields null.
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
