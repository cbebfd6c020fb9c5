package kd.fi.bcm.common.constant.invest.sharerela;

// AUTO-SKELETON
import java.io.Serializable;

public class InvDynamicStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;
    public static Object StatusEnum;
    public static Object LevelEnum;
    public static Object ExceptEnum;

    public static Object getSelectFields(String p0, String p1, String p2, String p3) {
        return null;
    }

    public static Object getSelectFields() {
        return null;
    }
}
