package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * One line (row or column of dimension members) of a floating part: its dimension, whether it
 * floats, its offset in the part, the member ranges it expands to, where new members are added
 * (under which member, as child or brother), and whether it is hidden or a sequence line.
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BasePointInfo basePoint;
    private final IDimension dimension;
    private final boolean floated;
    private int offset;
    private boolean ishide;
    private boolean seq;
    private String numberfrom;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();
    private MembAddPositionEnum addPositionEnum;
    private IDimMember memberAddOf;

    public BasePointInnerLineInfo(BasePointInfo basePoint, IDimension dimension, boolean floated) {
        this.basePoint = basePoint;
        this.dimension = dimension;
        this.floated = floated;
    }

    public BasePointInfo getBasePoint() {
        return basePoint;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public boolean isFloated() {
        return floated;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isIshide() {
        return ishide;
    }

    public void setIshide(boolean ishide) {
        this.ishide = ishide;
    }

    public boolean isSeq() {
        return seq;
    }

    public void setSeq(boolean seq) {
        this.seq = seq;
    }

    /** Where the line's member numbers come from (a field or setting name). */
    public String getNumberfrom() {
        return numberfrom;
    }

    public void setNumberfrom(String numberfrom) {
        this.numberfrom = numberfrom;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public void setDynaMembScopes(List<DynaMembScopeInfo> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes == null ? new ArrayList<>() : dynaMembScopes;
    }

    public MembAddPositionEnum getAddPositionEnum() {
        return getAddPositionEnum(true);
    }

    /** Where new members are added; with withDefault, as direct children when not set. */
    public MembAddPositionEnum getAddPositionEnum(boolean withDefault) {
        return addPositionEnum == null && withDefault ? MembAddPositionEnum.DirectChild : addPositionEnum;
    }

    public void setAddPositionEnum(MembAddPositionEnum addPositionEnum) {
        this.addPositionEnum = addPositionEnum;
    }

    public IDimMember getMemberAddOf() {
        return getMemberAddOf(true);
    }

    /** The member new members are added under; with withDefault, the first scope member when not set. */
    public IDimMember getMemberAddOf(boolean withDefault) {
        if (memberAddOf == null && withDefault && !dynaMembScopes.isEmpty()) {
            return dynaMembScopes.get(0).getMember();
        }
        return memberAddOf;
    }

    public void setMemberAddOf(IDimMember memberAddOf) {
        this.memberAddOf = memberAddOf;
    }

    /** A key of the line's scope: dimension, then each scope member with its range. */
    public String toScopeString() {
        StringBuilder sb = new StringBuilder(dimension == null ? "" : dimension.getNumber());
        for (DynaMembScopeInfo s : dynaMembScopes) {
            sb.append('|').append(s.getMember() == null ? "" : s.getMember().getNumber()).append('#').append(s.getRangeId());
        }
        return sb.toString();
    }
}
