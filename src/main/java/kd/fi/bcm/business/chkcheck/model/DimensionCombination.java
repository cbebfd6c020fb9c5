package kd.fi.bcm.business.chkcheck.model;

import java.util.Map;

public class DimensionCombination {
    private Object dimensionCombineStr;

    public DimensionCombination(long arg0) {
    }

    public Object getDimensionCombineStr() {
        return dimensionCombineStr;
    }

    public Object keySet() {
        // TODO behaviour
        return null;
    }

    public void putAll(Map<String,String> arg0) {
        // TODO behaviour
    }
}
