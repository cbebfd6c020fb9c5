/*
 * Stores the tab manager in the page cache under one fixed key as a byte-serialized string and
 * reads it back by deserializing it. Releasing a manager removes the cache entry for each of its
 * tab keys, then the manager entry itself, while release removes any keys it is given.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.util.Iterator;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @Description 内部交易报表页签信息缓存服务
 **/
public class IntrReportCacheService {
    private IPageCache cache;
    private final static String KEY_TAB_MANAGER = "INTR_KEY_TAB_MANAGER";

    public IntrReportCacheService(IPageCache cache) {
        this.cache = cache;
    }

    /**
     * 缓存IntrReportTabManager
     * @param manager IntrReportTabManager
     */
    public void cacheReportTabInfoManager(IntrReportTabManager manager) {
        // The cached value is a serialized snapshot, so changes made to the manager after this
        // call reach the cache only if it is cached again.
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * 获取缓存的IntrReportTabManager
     * @return IntrReportTabManager
     */
    public IntrReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        // An absent or empty entry yields null, so callers must handle a manager that was never
        // cached or has been released.
        if (StringUtils.isNotEmpty(serial)) {
            return (IntrReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }

    /**
     * 释放IntrReportTabManager中所有缓存
     * @param m IntrReportTabManager
     */
    public void releaseTabManager(IntrReportTabManager m) {
        Iterator<IntrReportTabInfo> it = m.iterator();
        while (it.hasNext()) {
            this.release(it.next().getTabKey());
        }
        cache.remove(KEY_TAB_MANAGER);
    }

    public void release(String... cacheKeys) {
        for (String k : cacheKeys) {
            cache.remove(k);
        }
    }

}
