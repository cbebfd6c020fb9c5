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

    /** The merge data of an organisation: its status and its status row (null where none is stored). */
    public static MergeData of(McStatus status, DynamicObject ecData) {
        MergeData data = new MergeData();
        data.mergeStatus = status;
        data.ecData = ecData;
        return data;
    }
}
