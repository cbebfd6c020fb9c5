package kd.fi.bcm.common.cache;

// AUTO-SKELETON
import java.io.Serializable;

public class BcmThreadCache implements Serializable {

    private static final long serialVersionUID = 1L;

    public static kd.fi.bcm.common.cache.IDNumberTreeNode findNodeById(String p0, String p1, long p2) {
        return null;
    }

    public static kd.fi.bcm.common.cache.IDNumberTreeNode findNodeById(String p0, String p1, Long p2) {
        return null;
    }

    public static kd.fi.bcm.common.cache.IDNumberTreeNode findNodeById(Object p0, String p1, Long p2) {
        return null;
    }

    public static kd.fi.bcm.common.cache.IDNumberTreeNode findNodeById(Object p0, String p1, long p2) {
        return null;
    }

    public static kd.fi.bcm.common.cache.IDNumberTreeNode findMemberByNum(String p0, String p1, String p2) {
        return null;
    }

    public static String get(String p0, String p1, String p2, Object p3) {
        return null;
    }
}
