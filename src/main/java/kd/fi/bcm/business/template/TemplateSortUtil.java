package kd.fi.bcm.business.template;

import java.util.List;

public class TemplateSortUtil {

    /**
     * The execution order of the model's templates among tids (ids as strings): by the templates'
     * sequence, then number. A dependency order between templates' formulas is not worked out here.
     */
    public static List<String> sort(long modelId, long fyId, long periodId, List<Long> tids) {
        List<String> result = new java.util.ArrayList<>();
        if (tids == null || tids.isEmpty()) {
            return result;
        }
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("id", "in", tids)}, "sequence,number")) {
            result.add(String.valueOf(row.getLong("id")));
        }
        return result;
    }

}
