package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class DataAuthUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.bos.dataentity.entity.DynamicObject[] getApprovalInfo(long p0) {
        return null;
    }

    public static kd.bos.dataentity.entity.DynamicObject[] getApprovalInfo(Long p0) {
        return null;
    }
}
