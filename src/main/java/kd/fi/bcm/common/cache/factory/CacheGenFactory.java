/*
 * Static entry point to the common cache, delegating to GlobalCacheServiceHelper; the private
 * constructor blocks instantiation.
 */
package kd.fi.bcm.common.cache.factory;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Gives the application's shared caches.
 */
public class CacheGenFactory {

    private CacheGenFactory() {
    }

    public static GlobalCacheServiceHelper.BcmCache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }
}
