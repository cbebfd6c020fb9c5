package kd.fi.bcm.business.innertrade.model;

import java.util.List;

public class IntrTplDimScope {
    private Object fix;
    private List<Object> enumList;
    private List<Object> memberIds;
    private boolean displayMode;

    public Object isFix() {
        return fix;
    }

    public List<Object> getEnumList() {
        return enumList;
    }

    public List<Object> getMemberIds() {
        return memberIds;
    }

    public boolean getDisplayMode() {
        return displayMode;
    }

}
