/*
 * Wraps an IPageCache in a dynamic proxy that routes string put, get and remove calls by value
 * length. Values at or above threshold are held in an in-memory big-data map and written as big
 * objects only when pushCache runs. Shorter values go into a small-data map, which is stored as
 * one JSON entry. Two kinds of key skip that map and are written straight to the page cache: keys
 * with a bosKey prefix, and keys that already have a page-cache value. The constructor reloads
 * both persisted key structures, so a new proxy over the same cache sees earlier pushes. Buffered
 * writes reach the underlying cache only through pushCache.
 */
package kd.fi.bcm.formplugin.template.model;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * IPageCache的代理类,大对象单独缓存.使用方式与IPageCache一致.
 **/
@SuppressWarnings("restriction")
public interface IPageCacheProxy {

    public IPageCache getPageCache();

    public static class PageCacheProxy implements InvocationHandler {
        /**
         * The wrapped cache; every call the proxy does not route is forwarded here.
         */
        private final IPageCache pageCache;
        private PageCacheMonitor monitor;
        /**
         * Holds big values until pushCache, which clears it; bigDataCacheKeys keeps recording
         * which keys are stored as big objects.
         */
        private Map<String, String> bigDataCache; // 当大数据的时候,不放在缓存中
        private Map<String, String> smallDataCache; // 比较小的数据,放在小数据缓存中
        /**
         * Set on each small-map change, so pushCache rewrites the JSON entry only when something
         * changed.
         */
        private boolean isModified4SmallDataCache = false;
        private Set<String> bigDataCacheKeys;
        private static final String BCM_BIGDATA_KEY = "bcm_bigData_Key_"; // 放大数据的key
        private static final String BCM_SMALLDATA_KEY = "bcm_smallData_Key_"; // 放小数据的key

        /**
         * A string of 9999 characters takes the small path; one of 10000 goes into the big map.
         */
        private static final int threshold = 10000;//大数据分水岭,达到此值先放在内存中
        /**
         * Small values under these key prefixes are written straight to the page cache.
         */
        private static Set<String> bosKey =
                Collections.unmodifiableSet(Sets.newHashSet("ConfirmCallBackListener.", "_Tab_Selected_"));

        public PageCacheProxy(IPageCache pageCache) {
            this.pageCache = pageCache;
            this.monitor = new PageCacheMonitor();
            bigDataCache = new HashMap<String, String>();
            // 获取存在于BcmDATAKEY中的键值
            String dataKeys = this.pageCache.get(BCM_BIGDATA_KEY);
            // Restores the key set saved by an earlier pushCache, or starts empty when none is
            // stored.
            bigDataCacheKeys =
                    StringUtils.isEmpty(dataKeys) ? new HashSet<>() : ObjectSerialUtil.parseObject(dataKeys, Set.class);

            String smallDataKeys = this.pageCache.get(BCM_SMALLDATA_KEY);
            smallDataCache =
                    StringUtils.isEmpty(smallDataKeys) ? new HashMap<>() : ObjectSerialUtil.parseObject(smallDataKeys, Map.class);

        }

        @SuppressWarnings("unchecked")
        @Override
        public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
            // Calls with no arguments, or with a single non-string argument, pass straight
            // through.
            if (args == null || (args.length == 1 && !(args[0] instanceof String)))
                return method.invoke(pageCache, args);

            Object result = null;
            String val = null;
            String key = (String) args[0];
            if ("put".equals(method.getName())) {
                // A string FormShowParameter is written directly to the page cache, and is then
                // also routed by the rules below.
                if (FormShowParameter.class.getSimpleName().equals(key) && args[1] instanceof String) {
                    pageCache.put(key, (String) args[1]); // FormShowParameter直接放入页面缓存
                }
                if (args[1] instanceof String) {
                    val = (String) args[1];
                    if (val.length() >= threshold) { // 当长度达到该值时,就将缓存同步到内存中
                        bigDataCache.put(key, val);
                        bigDataCacheKeys.add(key);
                        if (smallDataCache.containsKey(key)) { // 防止putSmall-> putBig-> getSmall取出错误数据
                            smallDataCache.remove(key);
                            isModified4SmallDataCache = true;
                        }
                    } else {
                        // bosKey开头的键或已存在于页面缓存中的键,直接放入页面缓存
                        if (bosKey.stream().anyMatch(bkey -> key.startsWith(bkey))
                                || (!smallDataCache.containsKey(key) && pageCache.get(key) != null)) {
                            if (bigDataCacheKeys.remove(key)) {
                                bigDataCache.remove(key);
                            }
                            pageCache.put(key, val);
                            monitor(args, method.getName());
                        } else { // 当数据量很小时,使用内存缓存
                            smallDataCache.put(key, val);
                            isModified4SmallDataCache = true;
                            if (bigDataCacheKeys.remove(key)) { // 为了防止出现put->putBig->getSmall 出现数据问题
                                bigDataCache.remove(key);
                            }
                        }

                    }
                } else {// 对于null值或者其他值需要存放在普通缓存中防止界面数据错乱
                    // Null or non-string values: any big entry for the key is dropped. A null for
                    // a small-map key is stored as null in the map; otherwise the page cache is
                    // put with val, which is null in this branch.
                    if (bigDataCacheKeys.remove(key)) {
                        bigDataCache.remove(key);
                    }
                    if (args[1] == null && smallDataCache.containsKey(key)) {// 内存其对原对象进行回写
                        smallDataCache.put(key, null);
                        isModified4SmallDataCache = true;
                    } else {
                        pageCache.put(key, val);
                    }
                }
            } else if ("get".equals(method.getName())) {
                // Lookup order: pending big value, then stored big object for a known big key,
                // then small map, then page cache. A null small-map entry falls through to the
                // page cache.
                String value = bigDataCache.get(key);
                if (value != null) {
                    result = value;
                } else if (bigDataCacheKeys.contains(key)) {
                    result = pageCache.getBigObject((String) args[0]);
                } else {
                    // 先取小数据缓存,没有再取页面缓存
                    String tempValue = smallDataCache.get(key);
                    if (tempValue != null) {
                        result = tempValue;
                    } else {
                        result = pageCache.get(key);
                    }
                }
            } else if ("remove".equals(method.getName())) {
                // Small-map keys are set to null rather than deleted. This keeps later puts of
                // that key in the small map and sends gets on to the page cache.
                if (bigDataCache.remove(key) != null || bigDataCacheKeys.remove(key)) {
                    pageCache.removeBigObject((String) args[0]);
                } else {
                    if (!smallDataCache.containsKey(key)) {
                        pageCache.remove(key);
                        monitor(args, method.getName());
                    } else {
                        smallDataCache.put(key, null);
                        isModified4SmallDataCache = true;
                    }
                }
            } else {
                // Other methods, even with a string first argument, are delegated unchanged.
                result = method.invoke(pageCache, args);
            }
            return result;
        }

        private void monitor(Object[] args, String method) {
            // Counts calls only; a put of "k" increments "[put]-k", and the value is ignored.
            monitor.addMonitor((String) args[0], args.length > 1 ? (String) args[1] : "", method);
        }

        /**
         * 将容器中的数据,同步到IPageCache中
         */
        public void pushCache() {
            // Order: flush big values as big objects, clear them, save the key set, save the small
            // map only if it changed, then call saveChanges if the cache object has one.
            bigDataCache.entrySet().forEach(e -> {
                pageCache.putBigObject(e.getKey(), e.getValue());
                monitor(new Object[]{e.getKey()}, "putBigObject");
            });
            bigDataCache.clear();
            // The key set is rewritten on every push, even when it has not changed.
            pageCache.put(BCM_BIGDATA_KEY, ObjectSerialUtil.toJson(bigDataCacheKeys));

            if (isModified4SmallDataCache) {
                pageCache.put(BCM_SMALLDATA_KEY, ObjectSerialUtil.toJson(smallDataCache));
                monitor(new Object[]{BCM_SMALLDATA_KEY}, "put");
            }
            isModified4SmallDataCache = false;

            invokeSaveChanges(this.pageCache, "saveChanges");
        }

        /**
         * 通过反射调用对象上的指定方法,不存在或调用失败时忽略
         */
        private void invokeSaveChanges(Object obj, String methodName) {
            try {
                Class<?> clazz = obj.getClass();
                for (Method m : clazz.getMethods()) {
                    if (m.getName().equals(methodName)) {
                        m.invoke(obj);
                        break;
                    }
                }
            } catch (Exception ignored) {

            }
        }


        public IPageCache getProxy() {
            // The proxy implements every interface of the concrete cache class and is loaded by
            // the thread context class loader; each call on it goes through invoke.
            return (IPageCache) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                    this.pageCache.getClass().getInterfaces(), this);
        }

        public IPageCache getOriginalPageCache() {
            return this.pageCache;
        }

        public String toJsonMonitor() {
            // Example: counts {"[put]-a": 2, "[remove]-b": 1} gain "[count]": 3 before being
            // serialized to JSON.
            int invCount = 0;
            monitor.monitor.remove(String.format("[%s]", "count"));
            for (int c : monitor.monitor.values()) {
                invCount += c;
            }
            // Adds a total entry to the counter map itself; any previous total is dropped before
            // summing.
            monitor.monitor.put(String.format("[%s]", "count"), invCount);
            return ObjectSerialUtil.toJson(monitor.monitor);
        }
    }

    public static class PageCacheMonitor {
        /**
         * Keys look like "[method]-key"; values are call counts.
         */
        private Map<String, Integer> monitor = new HashMap<>();

        protected void addMonitor(String cachKey, String cacheVal, String methodName) {
            monitor.compute(String.format("[%s]-%s", methodName, cachKey), (k, oldVal) -> {
                return oldVal == null ? 1 : oldVal + 1;
            });
        }
    }

}
