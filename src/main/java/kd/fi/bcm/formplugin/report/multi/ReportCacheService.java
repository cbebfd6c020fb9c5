/*
 * Page-cache front for report tabs: each tab's model is cached under its tab key, and the tab
 * manager under one fixed key, both as serialized strings. getReportTabModel reads the cache and
 * falls back to queryAndCache. queryAndCache builds the model through ModelDataProvider and has it
 * store itself. releaseTabManager removes every tab entry and then the manager entry.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.Iterator;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportCacheService {

    private IPageCache cache;

    private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

    public ReportCacheService(IPageCache cache) {
        this.cache = cache;
    }

    /**
     * 获取页签的报表模型, 缓存中没有时查询并缓存
     *
     * @param tab
     * @return
     */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {

        String serial = cache.get(tab.getTabKey());
        ReportTabModel ci = null;
        if (StringUtils.isNotEmpty(serial)) {
            ci = (ReportTabModel) ObjectSerialUtil.deSerializedBytes(serial);
            // A model rebuilt from bytes gets the cache handle set again before it is returned.
            ci.setPageCache(cache);
        }else{
            ci = queryAndCache(tab);
        }
        return ci;
    }

    /**
     * This skips the cache read, so a fresh query overwrites whatever the tab had cached.
     */
    public ReportTabModel getReportModelByForce(ReportTabInfo tab) {
        return  queryAndCache(tab);
    }

    public ReportTabModel queryAndCache(ReportTabInfo tab) {
        ReportTabModel ci = new ModelDataProvider().query4Cache(tab,cache);
        cacheReportTabModel(ci);
        return ci;
    }

    public void cacheReportTabModel(ReportTabModel item) {
        // The model stores itself, so this service writes no tab entry directly.
        item.lightCache();
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    public ReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        if (StringUtils.isNotEmpty(serial)) {
            // Returns null when no manager is cached, so callers must handle that case.
            return (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }


    public void releaseTabManager(ReportTabManager m) {
        Iterator<ReportTabInfo> it = m.iterator();
        while (it.hasNext()) {
            release(it.next().getTabKey());
        }
        //释放掉缓存
        cache.remove(KEY_TAB_MANAGER);

    }

    public void release(String... cacheKeys) {
        for (String k : cacheKeys) {
            cache.remove(k);
        }
    }




}
