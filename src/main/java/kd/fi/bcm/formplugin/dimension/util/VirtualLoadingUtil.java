/*
 * Stores, in the page cache under one key, a JSON list of the ids of nodes already expanded,
 * adding each id at most once.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 记录已展开的父节点
 */
public class VirtualLoadingUtil {

    public static final String EXPENDIDS = "expendIds";

    /**
     * Reads the cached list, or starts an empty one, and adds the id only if absent. It then
     * writes the whole list back as JSON on every call.
     */
    public static void cacheExpendIds(IFormView view, long id) {
        IPageCache pageCache = view.getService(IPageCache.class);
        List<Long> ids = new ArrayList<>();
        if (pageCache.get(EXPENDIDS) != null) {
            ids = (List<Long>) SerializationUtils.fromJsonString(pageCache.get(EXPENDIDS), List.class);
        }
        if (!ids.contains(id)) {
            ids.add(id);
        }
        pageCache.put(EXPENDIDS, SerializationUtils.toJsonString(ids));
    }

}
