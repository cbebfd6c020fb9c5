package kd.fi.bcm.business.chkcheck.model;

import java.util.List;
import kd.fi.bcm.business.template.model.Dimension;

public class MemberRangeEntry {
    private Dimension dimension;
    private List<ChkMember> allMembProperties;

    public MemberRangeEntry(ChkFormulaModel arg0) {
    }

    public void addMembProperty(ChkMember arg0) {
        // TODO behaviour
    }

    public Object get(String arg0) {
        // TODO behaviour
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
