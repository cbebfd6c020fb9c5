package kd.fi.bcm.business.reportlist.cache;

import java.util.List;
import java.util.Set;
import kd.fi.bcm.business.template.model.TemplateModel;

public class ReportRedisCache {

    public static List<TemplateModel> queryTemplateModelFromCache(Set<?> arg0, long arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }
}
