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

    /** The merge data of an organisation holding its status (no elimination data row yet). */
    public static MergeData of(McStatus status) {
        MergeData data = new MergeData();
        data.mergeStatus = status;
        return data;
    }
}
