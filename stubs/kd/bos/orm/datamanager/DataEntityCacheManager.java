// Stand-in for the host platform: the cache of loaded entities of a type. The stand-in reads straight from the
// entity store, so there is nothing cached to remove.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getType() {
        return type;
    }

    public void removeByDt() {
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
