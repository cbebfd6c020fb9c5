package kd.fi.bcm.business.reportlist.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

public class ReportRedisCache {

    /**
     * The templates with the given ids (from the template cache); ids without a template are
     * skipped. With reload set, the cached models are dropped and read again.
     */
    public static List<TemplateModel> queryTemplateModelFromCache(Set<?> ids, long modelId, boolean reload) {
        if (reload) {
            TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, ids.toArray());
        }
        List<TemplateModel> models = new ArrayList<>(ids.size());
        for (Object id : ids) {
            TemplateModel m = TemplateServiceHelper.getTemplateModelById(Long.parseLong(String.valueOf(id)));
            if (m != null) {
                models.add(m);
            }
        }
        return models;
    }
}
