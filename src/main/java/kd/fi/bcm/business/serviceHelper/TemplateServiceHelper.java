package kd.fi.bcm.business.serviceHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TemplateServiceHelper {

    public static Map<Long,Long> getGroupId2LastTempIdMap(long arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean isNotFinTemplate(Object arg0) {
        // TODO behaviour
        return false;
    }

    /* Report templates (bcm_templateentity) as TemplateModel objects, cached by id in this process. */
    private static final Map<Long, TemplateModel> CACHE = new ConcurrentHashMap<>(32);

    public static void cacheTemplateWholeModel(TemplateModel[] models) {
        for (TemplateModel m : models) {
            CACHE.put(m.getId(), m);
        }
    }

    /** The template with that id (read from the store when not cached), or null. */
    public static TemplateModel getTemplateModelById(long id) {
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
