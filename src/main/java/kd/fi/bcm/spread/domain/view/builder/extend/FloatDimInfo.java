package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * A dimension that floats in an extended data area: how its members are shown, the member ranges
 * it expands to, or the one member it is fixed to.
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;
    private FloatMemDisplayPattern floatMemDisplayPattern;
    private List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>();
    private IDimMember member;

    public FloatDimInfo() {
    }

    public FloatDimInfo(IDimension dimension, FloatMemDisplayPattern floatMemDisplayPattern) {
        this.dimension = dimension;
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    @SuppressWarnings("unchecked")
    public void setDynaMembScopes(List<?> dynaMembScopes) {
        this.dynaMembScopes = dynaMembScopes == null ? new ArrayList<>() : (List<DynaMembScopeInfo>) dynaMembScopes;
    }

    public IDimMember getMember() {
        return member;
    }

    public void setMember(IDimMember member) {
        this.member = member;
    }

    /** Whether the dimension is fixed to one member instead of floating. */
    public boolean isFixMember() {
        return member != null;
    }
}
