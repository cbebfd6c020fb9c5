package kd.fi.bcm.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

/**
 * Values put in the host's thread cache for code that has no form at hand.
 */
public class ThreadCacheUtil {

    /** Thread cache key of the current application id. */
    public static final String CURRENT_APP_ID = "bcm_current_app_id";

    private ThreadCacheUtil() {
    }

    /** Keeps the application id of the form's show parameter for this thread. */
    public static void putCurrentAppId(IFormView view) {
        if (view != null && view.getFormShowParameter() != null) {
            ThreadCache.put(CURRENT_APP_ID, view.getFormShowParameter().getAppId());
        }
    }
}
