/*
 * Looks up a model's report templates: the latest version id per template group, whether a
 * template is not flagged isfintemplate, and whole TemplateModel objects held in a process-wide
 * ConcurrentHashMap keyed by id. getTemplateModelById fills that map on a miss and
 * cacheTemplateWholeModel fills it directly. An entry stays until the
 * removeTemplateModelCacheByIds overloads evict its id, so reads keep returning the cached model
 * until then.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplateServiceHelper {

    public static Map<Long,Long> getGroupId2LastTempIdMap(long modelId) {
        // Template group -> id of its latest version (highest versionnumber) among the model's templates.
        Map<Long, Long> result = new java.util.HashMap<>(64);
        Map<Long, java.math.BigDecimal> versions = new java.util.HashMap<>(64);
        for (DynamicObject t : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,group,versionnumber",
                new QFilter("model", "=", modelId).toArray())) {
            long group = t.getLong("group");
            // A null versionnumber counts as 0.
            java.math.BigDecimal version = t.getBigDecimal("versionnumber") == null ? java.math.BigDecimal.ZERO : t.getBigDecimal("versionnumber");
            java.math.BigDecimal known = versions.get(group);
            // Only a strictly higher version replaces the stored one, so among equal versions the
            // first row read wins: versions 1 (id 10), 2 (id 11) and 2 (id 12) give id 11.
            if (known == null || version.compareTo(known) > 0) {
                versions.put(group, version);
                result.put(group, t.getLong("id"));
            }
        }
        return result;
    }

    public static boolean isNotFinTemplate(Object tmpId) {
        // A report template (bcm_templateentity) not flagged isfintemplate; an unknown id is not one.
        if (tmpId == null) {
            return false;
        }
        // Accepts a template row, whose primary key is used, or an id whose text parses as a long;
        // other text throws NumberFormatException.
        Object id = tmpId instanceof kd.bos.dataentity.entity.DynamicObject ? ((kd.bos.dataentity.entity.DynamicObject) tmpId).getPkValue() : tmpId;
        kd.bos.dataentity.entity.DynamicObject template = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_templateentity", "isfintemplate",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", Long.valueOf(id.toString()))});
        return template != null && !template.getBoolean("isfintemplate");
    }

    /* Report templates (bcm_templateentity) as TemplateModel objects, cached by id in this process. */
    private static final Map<Long, TemplateModel> CACHE = new ConcurrentHashMap<>(32);

    /**
     * A model put for an id already cached replaces the older one.
     */
    public static void cacheTemplateWholeModel(TemplateModel[] models) {
        for (TemplateModel m : models) {
            CACHE.put(m.getId(), m);
        }
    }

    /** The template with that id (read from the store when not cached), or null. */
    public static TemplateModel getTemplateModelById(long id) {
        // A hit returns the same shared instance that every caller gets.
        TemplateModel cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, TemplateModel.ENTITY);
        if (dy == null) {
            return null;
        }
        TemplateModel model = TemplateModel.genTemplateModelBy(dy);
        CACHE.put(id, model);
        return model;
    }

    public static void removeTemplateModelCacheByIds(long modelId, Object[] ids) {
        for (Object id : ids) {
            // Ids are converted through their text, so 12L, 12 and "12" evict the same entry; an
            // id that is not cached is ignored.
            CACHE.remove(Long.valueOf(String.valueOf(id)));
        }
    }

    public static void removeTemplateModelCacheByIds(String modelNumber, Object[] ids) {
        removeTemplateModelCacheByIds(0L, ids);
    }

    /** id -> template row, for the given ids. */
    public static Map<Object, DynamicObject> getTemplates(Object[] ids) {
        return BusinessDataServiceHelper.loadFromCache(ids, TemplateModel.ENTITY);
    }
}
