// Stand-in for the host platform: clears the permission caches.
package kd.bos.permission.cache;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CacheMrg {
    private static final Log LOG = LogFactory.getLog(CacheMrg.class);

    /** Permissions are not cached by the stand-in (each check reads the settings), so there is nothing to drop. */
    public static void clearAllCache() {
        LOG.info("permission caches cleared");
    }
}
