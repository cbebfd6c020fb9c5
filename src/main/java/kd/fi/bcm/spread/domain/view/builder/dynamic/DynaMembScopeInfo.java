package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * A member and the range of members around it (a range value such as only the member, its
 * children, its leaves) that a floating line expands to; custom when the user set it by hand.
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimMember member;
    private final int rangeId;
    private final boolean custom;

    public DynaMembScopeInfo(IDimMember member) {
        this(member, 0, false);
    }

    public DynaMembScopeInfo(IDimMember member, int rangeId) {
        this(member, rangeId, false);
    }

    public DynaMembScopeInfo(IDimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
