package kd.fi.bcm.spread.domain.view.builder.dynamic;

// AUTO-SKELETON
import java.io.Serializable;

public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean ishide;
    private int offset;
    private boolean seq;
    private String numberfrom;
    private java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> dynaMembScopes;
    private kd.fi.bcm.common.enums.MembAddPositionEnum addPositionEnum;
    private kd.fi.bcm.spread.model.IDimMember memberAddOf;

    public BasePointInnerLineInfo(kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo p0, kd.fi.bcm.spread.model.Dimension p1, boolean p2) {
    }

    public BasePointInnerLineInfo() {
    }

    public boolean isFloated() {
        return false;
    }

    public boolean isIshide() {
        return ishide;
    }

    public kd.fi.bcm.spread.model.IDimension getDimension() {
        return null;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isSeq() {
        return seq;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public kd.fi.bcm.common.enums.MembAddPositionEnum getAddPositionEnum() {
        return addPositionEnum;
    }

    public kd.fi.bcm.common.enums.MembAddPositionEnum getAddPositionEnum(boolean p0) {
        return null;
    }

    public kd.fi.bcm.spread.model.IDimMember getMemberAddOf() {
        return memberAddOf;
    }

    public kd.fi.bcm.spread.model.IDimMember getMemberAddOf(boolean p0) {
        return null;
    }

    public String toScopeString() {
        return null;
    }

    public void setMemberAddOf(kd.fi.bcm.spread.model.IDimMember p0) {
        this.memberAddOf = p0;
    }

    public void setMemberAddOf(kd.fi.bcm.spread.model.DimMember p0) {
        this.memberAddOf = (kd.fi.bcm.spread.model.IDimMember) (Object) p0;
    }

    public void setOffset(int p0) {
        this.offset = p0;
    }

    public void setIshide(boolean p0) {
        this.ishide = p0;
    }

    public void setNumberfrom(String p0) {
        this.numberfrom = p0;
    }

    public void setDynaMembScopes(java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> p0) {
        this.dynaMembScopes = p0;
    }

    public void setSeq(boolean p0) {
        this.seq = p0;
    }

    public void setAddPositionEnum(kd.fi.bcm.common.enums.MembAddPositionEnum p0) {
        this.addPositionEnum = p0;
    }
}
