package kd.fi.bcm.common.cache;

// AUTO-SKELETON
import java.io.Serializable;

public class LocalCacheHelper implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void put(String p0, kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry p1) {
        
    }
}
