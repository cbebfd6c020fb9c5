/*
 * Keeps the state of a multi-tab page in the page cache, with each value stored as a
 * byte-serialized string. A tab's model is stored under its tab key and the tab manager under a
 * fixed key. A read uses the cached copy when one is present; otherwise it queries through
 * SheetDataProvider and caches the result. getReportModelByForce skips the cached copy every time.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class SheetCacheService {
    private IPageCache cache;

        private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

        public SheetCacheService(IPageCache cache) {
            this.cache = cache;
        }

        public SheetTabModel getReportTabModel(SheetTabInfo tab) {
            String serial = cache.get(tab.getTabKey());
            SheetTabModel ci;
            if (StringUtils.isNotEmpty(serial)) {
                // The page cache is a transient field of SheetTabModel and is lost in
                // serialization, so it must be attached again after deserializing.
                ci = (SheetTabModel) ObjectSerialUtil.deSerializedBytes(serial);
                ci.setPageCache(cache);
            } else {
                ci = queryAndCache(tab);
            }
            return ci;
        }

        public SheetTabModel getReportModelByForce(SheetTabInfo tab) {
            return queryAndCache(tab);
        }

        public SheetTabModel queryAndCache(SheetTabInfo tab) {
            SheetTabModel ci = new SheetDataProvider().query4Cache(tab, cache);
            // SheetTabModel.cache also writes the spread data under keys made from the tab key
            // plus a suffix.
            cacheReportTabModel(ci);
            return ci;
        }

        public void cacheReportTabModel(SheetTabModel item) {
            item.cache();
        }

        public void cacheReportTabInfoManager(SheetTabManager manager) {
            cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
        }

        public SheetTabManager getReportTabInfoManager() {
            String serial = cache.get(KEY_TAB_MANAGER);
            if (StringUtils.isNotEmpty(serial)) {
                return (SheetTabManager) ObjectSerialUtil.deSerializedBytes(serial);
            }
            // Returns null when no manager has been cached yet, so callers must handle a null
            // result.
            return null;
        }

        /**
         * Removes only the keys it is given; the suffixed spread keys written by
         * SheetTabModel.cache stay unless they are passed as well.
         */
        public void release(String... cacheKeys) {
            for (String k : cacheKeys) {
                cache.remove(k);
            }
        }
    }
