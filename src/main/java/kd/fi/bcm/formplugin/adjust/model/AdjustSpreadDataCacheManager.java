/*
 * Keeps, per tab key, the changed cell amounts of an adjustment entry sheet in memory, and stores
 * them in the page cache as serialized strings. A tab's info is read from the cache on first
 * access and then kept in the map. Edits change only the in-memory copy until updateCache writes
 * every loaded tab back.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 按页签暂存调整分录数据的页面缓存管理
 */
public class AdjustSpreadDataCacheManager {
    private final IPageCache cache;

    /**
     * tabkey 和对应的数据暂存
     */
    private final Map<String, AdjustTabDataInfo> tabInfoMap = new HashMap<>(10);

    public AdjustSpreadDataCacheManager(IPageCache cache) {
        this.cache = cache;
    }

    /**
     * 暂存值
     *
     * @param tabKey 页签key
     * @param row 行号
     * @param col 列号
     * @param value 值
     */
    public BigDecimal putValueInCache(String tabKey, int row, int col, Object value) {
        return getInfoByTabKey(tabKey).updateEntryList(row, col, value);
    }


    /**
     * 清除暂存的页签修改状态
     *
     * @param tabKey 页签key
     */
    public void clearInfoByTabKey(String tabKey) {
        tabInfoMap.remove(tabKey);
        // Both the in-memory copy and the cached string are dropped, so the next access starts
        // empty.
        cache.remove(packKey(tabKey));
    }


    /**
     * 根据tabkey获取info
     *
     * @param tabKey 页签key
     * @return 页签数据，缓存中没有时新建
     */
    public AdjustTabDataInfo getInfoByTabKey(String tabKey) {
        // computeIfAbsent reads each tab from the cache at most once per manager. A tab with
        // nothing cached starts with an empty info.
        return tabInfoMap.computeIfAbsent(tabKey, key -> {
            AdjustTabDataInfo adjustTabDataInfo = queryInfoByTabKey(tabKey);
            return adjustTabDataInfo == null ? new AdjustTabDataInfo() : adjustTabDataInfo;
        });
    }

    /**
     * 查询当前缓存中的数据
     */
    public AdjustTabDataInfo queryInfoByTabKey(String tabKey) {
        String cacheStr = cache.get(packKey(tabKey));

        return StringUtils.isEmpty(cacheStr) ? null : (AdjustTabDataInfo) ObjectSerialUtil.deSerializedBytes(cacheStr);
    }


    /**
     * 将暂存的数据写入页面缓存
     */
    public void updateCache() {
        tabInfoMap.forEach((tabKey, info) -> cache.put(packKey(tabKey), ObjectSerialUtil.toByteSerialized(info)));
    }

    private String packKey(String tabKey) {
        // The prefix keeps these entries apart from other keys in the same page cache.
        return "AdjustSpreadDataCacheManager_" + tabKey;
    }
}
