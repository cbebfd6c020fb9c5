// Stand-in for the host platform: hands out the platform's caches.
package kd.bos.cache;

import kd.bos.cache.tempfile.LocalTempFileCache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
