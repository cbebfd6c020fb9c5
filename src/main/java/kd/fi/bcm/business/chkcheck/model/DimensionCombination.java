package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;

public class DimensionCombination extends HashMap<String,String> {
    private String dimensionCombineStr;

    public DimensionCombination(long modelId) {
    }

    public String getDimensionCombineStr() {
        return dimensionCombineStr;
    }
}
