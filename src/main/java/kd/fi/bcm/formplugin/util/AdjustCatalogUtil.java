/*
 * Builds ORM filters that limit a model's template catalog records to the adjustment catalog type
 * or to rows whose parent id is 0. A second version of the filter also drops catalogs that the
 * current user is mapped to as having no permission. setAdjustCatalogFilter registers a listener
 * that puts both filters on an F7 selection dialog each time it opens. getAdjustCatalogDyn uses
 * the permission-trimmed filter to look up one catalog by number and caches the result per thread.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class AdjustCatalogUtil {
    public static void setAdjustCatalogFilter(BasedataEdit basedataEdit, Object modelId) {
        // The listener runs before every opening of the selection form, so both filters are
        // rebuilt each time and the permission exclusion reflects the permissions held at that
        // moment.
        basedataEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            formShowParameter.setFormId("bcm_adjustcatalogf7");
            formShowParameter.setCaption(ResManager.loadKDString("分录分类", "AdjTemCalogPlugin_0", "fi-bcm-formplugin", new Object[0]));
            // The tree side gets the filter without the permission exclusion, while the list side
            // gets the trimmed one and is ordered by level.
            formShowParameter.getTreeFilterParameter().getQFilters().add(getAdjustCatalogFilter(LongUtil.toLong(modelId)));
            formShowParameter.getListFilterParameter().getQFilters().add(getAdjustCatalogFilterWithPerm(LongUtil.toLong(modelId)));
            formShowParameter.getListFilterParameter().setOrderBy("level");
            // The model id is also handed to the opened form as a custom parameter, converted
            // through LongUtil the same way as for the filters.
            formShowParameter.setCustomParam("KEY_MODEL_ID",LongUtil.toLong(modelId));
        });
    }

    /**
     * Returns only id and longnumber of the catalog with the given number that passes the model,
     * type and permission conditions; queryOne yields at most one row.
     */
    public static DynamicObject getAdjustCatalogDyn(Long modelId, String catalogNum) {
        QFilter filterWithPerm = getAdjustCatalogFilterWithPerm(modelId);
        filterWithPerm.and(new QFilter("number", "=", catalogNum));
        // The filter, including the permission lookup, is built before the cache is consulted; the
        // query supplier runs only when this thread has no entry under the key yet.
        return ThreadCache.get("PaperTemplateAdjustCatalogCache-" + catalogNum+modelId, () -> {
            return QueryServiceHelper.queryOne("bcm_templatecatalog", "id,longnumber", new QFilter[]{filterWithPerm});
        });
    }

    public static QFilter getAdjustCatalogFilter(Long modelId) {
        QFilter qFilter1 = new QFilter("model", "=", modelId);
        // Combined below as model = modelId AND (catalogtype = adjustment type as text OR
        // parent.id = 0), so top-level rows pass whatever their type.
        QFilter qFilter2 = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.ADJCATALOG.getType() + "").or("parent.id", "=", 0);
        return qFilter1.and(qFilter2);
    }

    public static QFilter getAdjustCatalogFilterWithPerm(Long modelId) {
        QFilter qFilter = getAdjustCatalogFilter(modelId);
        // A user with root permission on the model skips the exclusion and gets every catalog the
        // base filter matches.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId + "");
        if (!adminUserBol) {
            ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog", modelId+"", String.valueOf(RequestContext.get().getCurrUserId()));
            // Only ids stored under the NOPERM key are excluded; when there are none, no "not in"
            // condition is added at all.
            List<Long> noPermCatalog = new ArrayList<>(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
            if (!noPermCatalog.isEmpty()) {
                // The condition is appended to qFilter itself, and the value returned by and() is
                // not used.
                qFilter.and("id", "not in", noPermCatalog);
            }
        }
        return qFilter;
    }
}
