/*
 * Wraps a page cache to store the tab manager as JSON under a fixed key. It also keeps string
 * entries both in the page cache and in an instance-local map.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class QueryDataTabMangerCache {

    private IPageCache pageCache;
    /**
     * Lives only as long as this object, so values put through an earlier instance are read back
     * from the page cache.
     */
    private Map<String,String> temporaryCache = new HashMap<>();
    private static final String KEY_QUERYDATATAB_MANAGER = "KEY_QUERYDATATAB_MANAGER";

    public QueryDataTabMangerCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void cacheQueryDataTabManger(QueryDataTabManger queryDataTabManger){
        pageCache.put(KEY_QUERYDATATAB_MANAGER, ObjectSerialUtil.toJson(queryDataTabManger));
    }

    public QueryDataTabManger getQueryDataTabManger(){
        String serial = pageCache.get(KEY_QUERYDATATAB_MANAGER);

        // A missing or empty entry yields null, which lets the caller create a new manager.
        if (StringUtils.isNotEmpty(serial)){
            return ObjectSerialUtil.parseObject(serial,QueryDataTabManger.class);
        }

        return null;
    }

    public void remove(String key){
        temporaryCache.remove(key);
        pageCache.remove(key);
    }

    public String get(String key){
        String value = temporaryCache.get(key);

        // Falls back to the page cache when the local map holds no value or an empty one.
        if(ObjectUtils.isEmpty(value)){
            value = pageCache.get(key);
        }

        return value;
    }

    public void put(String key,String value){
        temporaryCache.put(key,value);
        pageCache.put(key,value);
    }
}
