// Stand-in for the host platform: keeps a form's data for its page, with references filled in.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.orm.EntityStore;

public class RedisModelCache {
    private static final Map<String, DynamicObject> PAGES = new ConcurrentHashMap<>();

    private final IRefrencedataProvider provider;
    private final IDataEntityType type;
    private final String pageId;

    public RedisModelCache(IRefrencedataProvider provider, IDataEntityType type, String pageId) {
        this.provider = provider;
        this.type = type;
        this.pageId = pageId;
    }

    /** Keeps a copy of the data for the page. */
    public void storeAll(DynamicObject dataEntity) {
        if (provider != null) {
            provider.fillReferenceData(new Object[]{dataEntity}, type);
        }
        PAGES.put(pageId, EntityStore.copy(dataEntity));
    }

    public DynamicObject get() {
        DynamicObject o = PAGES.get(pageId);
        return o == null ? null : EntityStore.copy(o);
    }
}
