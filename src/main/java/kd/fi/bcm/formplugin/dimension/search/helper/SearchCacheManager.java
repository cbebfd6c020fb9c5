/*
 * Keeps one process-wide Guava cache of DimensionMemberSearch objects by string key, holding up to
 * 1000 entries and dropping each 600 seconds after its last access.
 */
package kd.fi.bcm.formplugin.dimension.search.helper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;

public class SearchCacheManager {

    private volatile static Cache<String, DimensionMemberSearch> aSearchLoadingCache;

    /**
     * Double-checked lazy creation: the volatile field is read once into a local and checked again
     * inside the lock, so racing threads end up sharing a single cache.
     */
    public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
        Cache<String, DimensionMemberSearch> cache = aSearchLoadingCache;
        if (cache == null){
            synchronized (SearchCacheManager.class){
                cache = aSearchLoadingCache;
                if (cache == null){
                    Cache<String, DimensionMemberSearch> searchLoadingCache = CacheBuilder.newBuilder().maximumSize(1000)
                            .expireAfterAccess(600, TimeUnit.SECONDS).build();
                    aSearchLoadingCache = searchLoadingCache;
                    cache = searchLoadingCache;
                }
            }
        }
        return cache;
    }

    /**
     * Drops the cache reference; the next get builds a new, empty cache.
     */
    public void clearDimensionMemberSearch(){
        aSearchLoadingCache = null;
    }
}
