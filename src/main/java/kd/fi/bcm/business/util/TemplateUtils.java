package kd.fi.bcm.business.util;

import java.util.Collection;
import java.util.HashSet;

import java.util.Map;
import java.util.Set;

public class TemplateUtils {

    /** For each template, the id of its version valid in the year and period (see TemplateUtil). */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }

    /** The templates with all the versions of their version groups (a template without a group stands for itself). */
    public static Collection<Long> getAllVersionTemplateIds(HashSet<Long> templateIds) {
        java.util.Set<Long> result = new java.util.LinkedHashSet<>();
        if (templateIds == null || templateIds.isEmpty()) {
            return result;
        }
        result.addAll(templateIds);
        java.util.Set<Long> groups = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)})) {
            if (dy.getLong("group") != 0L) {
                groups.add(dy.getLong("group"));
            }
        }
        if (!groups.isEmpty()) {
            for (kd.bos.dataentity.entity.DynamicObject dy : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("group", "in", groups)})) {
                result.add(dy.getLong("id"));
            }
        }
        return result;
    }

}
