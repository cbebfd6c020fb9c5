package kd.fi.bcm.common.util;

// AUTO-SKELETON
import java.io.Serializable;

public class MulTiF7FilterTempleUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.bos.form.FormShowParameter createMulTiF7ShowParameter(Object p0, Long p1, String p2, Object p3) {
        return null;
    }

    public static kd.bos.form.FormShowParameter createMulTiF7ShowParameter(Object p0, long p1, String p2, String p3) {
        return null;
    }

    public static kd.bos.form.FormShowParameter createMulTiF7ShowParameter(kd.bos.form.IPageCache p0, long p1, String p2, Object p3) {
        return null;
    }

    public static kd.bos.form.FormShowParameter createMulTiF7ShowParameter(Object p0, long p1, String p2, Object p3) {
        return null;
    }
}
