package kd.fi.bcm.business.template;

import java.util.List;

public class TemplateSortUtil {

    /**
     * The execution order of the model's templates among tids (ids as strings): the collection order set for the model
     * (bcm_datacollectorder, the template list's btn_setorder), by its setorder; an order row stands for every version of its
     * template (the template's group). Templates the order does not name are left out. A dependency order between templates'
     * formulas is not worked out here.
     */
    public static List<String> sort(long modelId, long fyId, long periodId, List<Long> tids) {
        List<String> result = new java.util.ArrayList<>();
        if (tids == null || tids.isEmpty()) {
            return result;
        }
        java.util.Map<Long, List<String>> byGroup = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("id", "in", tids)}, "versionnumber")) {
            byGroup.computeIfAbsent(row.getLong("group"), group -> new java.util.ArrayList<>()).add(String.valueOf(row.getLong("id")));
        }
        for (kd.bos.dataentity.entity.DynamicObject order : kd.bos.servicehelper.QueryServiceHelper.query("bcm_datacollectorder", "group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)}, "setorder")) {
            List<String> versions = byGroup.remove(order.getLong("group"));
            if (versions != null) {
                result.addAll(versions);
            }
        }
        return result;
    }

}
