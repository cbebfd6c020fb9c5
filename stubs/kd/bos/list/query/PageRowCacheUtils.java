// Stand-in for the host platform: the page-row count cache of the list being queried in this thread.
package kd.bos.list.query;

import kd.bos.mvc.cache.PageCache;

public class PageRowCacheUtils {
    private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();
    private static final String PREFIX = "pagerow_count_";

    private PageRowCacheUtils() {
    }

    /** Sets the page and list control whose count the current thread works on. */
    public static void begin(String pageId, String controlKey) {
        CURRENT.set(new String[] {pageId, controlKey, "false"});
    }

    public static void end() {
        CURRENT.remove();
    }

    public static String getCacheKey() {
        String[] current = CURRENT.get();
        return PREFIX + (current == null ? "" : current[0]);
    }

    public static String getControlKey() {
        String[] current = CURRENT.get();
        return current == null ? null : current[1];
    }

    /** Marks that the count of the current list was stored by the list's own data provider. */
    public static void touchFlag() {
        String[] current = CURRENT.get();
        if (current != null) {
            current[2] = "true";
        }
    }

    public static boolean isTouched() {
        String[] current = CURRENT.get();
        return current != null && "true".equals(current[2]);
    }

    /** Forgets the cached counts of a page. */
    public static void clearPageRowcache(String pageId) {
        PageCache cache = new PageCache(pageId);
        for (String key : cache.getAll().keySet()) {
            if (key.startsWith(PREFIX)) {
                cache.remove(key);
            }
        }
    }
}
