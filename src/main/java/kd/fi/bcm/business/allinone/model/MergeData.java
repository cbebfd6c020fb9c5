package kd.fi.bcm.business.allinone.model;

import kd.bos.dataentity.entity.DynamicObject;

public class MergeData {
    private McStatus mergeStatus;
    private DynamicObject ecData;

    public DynamicObject getEcData() {
        return ecData;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }
}
