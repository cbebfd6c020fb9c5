package kd.fi.bcm.common.constant.invest.sharerela;

// AUTO-SKELETON
import java.io.Serializable;

public class InvDynamicStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.bos.dataentity.entity.DynamicObjectCollection getSelectFields(String p0, String p1, String p2, String p3) {
        return null;
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection getSelectFields() {
        return null;
    }

    public static enum ExceptEnum {
        ;
    
    }

    public static enum LevelEnum {
        ;
    
    }

    public static enum StatusEnum {
        ;
    
    }
}
