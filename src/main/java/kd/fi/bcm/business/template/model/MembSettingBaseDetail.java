package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;

/** A dimension setting that lists members (page, row and column dimensions). */
public abstract class MembSettingBaseDetail extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private List<Member> members = new ArrayList<>();

    public List<Member> getMembers() {
        return members;
    }
}
