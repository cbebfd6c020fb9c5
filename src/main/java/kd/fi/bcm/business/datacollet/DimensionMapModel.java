package kd.fi.bcm.business.datacollet;

import java.util.Map;

public class DimensionMapModel {
    private Map<String,String> dimMapKeyAsOther;

    public DimensionMapModel(long modelId) {
    }

    public Map<String,String> getDimMapKeyAsOther() {
        return dimMapKeyAsOther;
    }
}
