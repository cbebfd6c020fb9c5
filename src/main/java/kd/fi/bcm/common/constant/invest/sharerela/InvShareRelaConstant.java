package kd.fi.bcm.common.constant.invest.sharerela;

// AUTO-SKELETON
import java.io.Serializable;

public class InvShareRelaConstant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static Object uniqueCombo() {
        return null;
    }

    public static java.util.List otherUpdateField() {
        return null;
    }
}
