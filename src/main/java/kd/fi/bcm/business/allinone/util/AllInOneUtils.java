package kd.fi.bcm.business.allinone.util;

import java.util.Map;
import java.util.Set;

public class AllInOneUtils {

    public static boolean isSubmitted(Long arg0, String arg1, Long arg2, Long arg3, Long arg4) {
        // Whether the merge flow of the organisation (number) is submitted for model, scenario, year and period.
        Boolean submitted = isSubmittedBatch(arg0, java.util.Collections.singleton(arg1), arg2, arg3, arg4).get(arg1);
        return Boolean.TRUE.equals(submitted);
    }

    public static Map<String,Boolean> isSubmittedBatch(Long arg0, Set<String> arg1, Long arg2, Long arg3, Long arg4) {
        // Organisation number -> whether its merge flow is submitted (organisations unknown to the model: false).
        Map<String, Boolean> result = new java.util.HashMap<>(16);
        if (arg1 == null || arg1.isEmpty()) {
            return result;
        }
        long model = arg0 == null ? 0L : arg0;
        Map<Long, String> numbers = new java.util.HashMap<>(arg1.size() * 2);
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model), new kd.bos.orm.query.QFilter("number", "in", arg1)})) {
            numbers.put(org.getLong("id"), org.getString("number"));
        }
        for (String number : arg1) {
            result.put(number, Boolean.FALSE);
        }
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(model, numbers.keySet(), arg2, arg3, arg4)
                .forEach((id, status) -> result.put(numbers.get(id), status.getFlow().isSubmit()));
        return result;
    }
}
