/*
 * Base for list-row strategies: a no-op hook that subclasses call through super, a default select
 * list, and a per-thread cached query of member rows.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public abstract class AbstractDimListStrategy implements IDimListStrategy {

    @Override
    public void setValueOfDimField(DimensionListContext dimensionListContext) {
    }

    protected String getSelectFields() {
        return "id, enumitem.name";
    }

    protected DynamicObjectCollection getAllMemEnumNames(String entityName, long modelId, long dimId, String selectFields) {
        // Later calls in the same thread with the same model id and entity name get the first
        // query's result back without querying again.
        return ThreadCache.get("getAllMemEnumNames" + modelId + "_" + entityName, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            if ("bcm_userdefinedmembertree".equals(entityName)) {
                filter.and("dimension", "=", dimId);
            }
            return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
        });
    }
}
