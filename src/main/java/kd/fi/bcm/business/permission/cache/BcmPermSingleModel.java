package kd.fi.bcm.business.permission.cache;

import java.util.Map;

public class BcmPermSingleModel {
    private Map<String,Map<String,String>> permitem;

    private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

    /** The one holder of the permission items by form: form number -> (item name -> item id). */
    public static kd.fi.bcm.business.permission.cache.BcmPermSingleModel getInstance() {
        synchronized (INSTANCE) {
            if (INSTANCE.permitem == null) {
                INSTANCE.permitem = new java.util.concurrent.ConcurrentHashMap<>(16);
            }
        }
        return INSTANCE;
    }

    public Map<String,Map<String,String>> getPermitem() {
        return permitem;
    }
}
