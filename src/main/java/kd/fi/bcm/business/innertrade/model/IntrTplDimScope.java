package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;

/**
 * The member scope of one dimension field of an inner-trade template: the members it may take,
 * whether it is fixed to one member, the enum values of an enum field, and how members are shown.
 */
public class IntrTplDimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fix;
    private List<Object> enumList = new ArrayList<>();
    private Set<Long> memberIds = new LinkedHashSet<>();
    private IntrDimDisplayModeEnum displayMode;

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    public List<Object> getEnumList() {
        return enumList;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    /** How members are shown; null when not set (callers then use number and name). */
    public IntrDimDisplayModeEnum getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(IntrDimDisplayModeEnum displayMode) {
        this.displayMode = displayMode;
    }
}
