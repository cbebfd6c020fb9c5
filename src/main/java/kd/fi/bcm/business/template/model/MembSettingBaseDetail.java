package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;

/** A dimension setting that lists members (page, row and column dimensions); its single-member view is the first chosen member. */
public abstract class MembSettingBaseDetail extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    private List<Member> members = new ArrayList<>();

    public List<Member> getMembers() {
        return members;
    }

    /** The explicitly chosen member, else the first listed member. */
    @Override
    public Member getMember() {
        Member m = super.getMember();
        if (m == null && members != null && !members.isEmpty()) {
            return members.get(0);
        }
        return m;
    }
}
