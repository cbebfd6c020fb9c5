package kd.fi.bcm.common.constant.invest.sharerela;

// AUTO-SKELETON
import java.io.Serializable;

public class InvStaticStockRatioConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object selectFields(String p0, String p1, String p2) {
        return null;
    }

    public static class DeleteStatus implements Serializable {

    }

    public static enum ExceptEnum {
        ;
    
    }
}
