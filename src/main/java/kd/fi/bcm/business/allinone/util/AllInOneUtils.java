package kd.fi.bcm.business.allinone.util;

import java.util.Map;
import java.util.Set;

public class AllInOneUtils {

    public static boolean isSubmitted(Long model, String orgNUm, Long scenario, Long year, Long period) {
        // Whether the merge flow of the organisation (number) is submitted for model, scenario, year and period.
        Boolean submitted = isSubmittedBatch(model, java.util.Collections.singleton(orgNUm), scenario, year, period).get(orgNUm);
        return Boolean.TRUE.equals(submitted);
    }

    public static Map<String,Boolean> isSubmittedBatch(Long modelId, Set<String> orgNumbers, Long scenarioId, Long yearId, Long periodId) {
        // Organisation number -> whether its merge flow is submitted (organisations unknown to the model: false).
        Map<String, Boolean> result = new java.util.HashMap<>(16);
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        long model = modelId == null ? 0L : modelId;
        Map<Long, String> numbers = new java.util.HashMap<>(orgNumbers.size() * 2);
        for (kd.bos.dataentity.entity.DynamicObject org : kd.bos.servicehelper.QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", model), new kd.bos.orm.query.QFilter("number", "in", orgNumbers)})) {
            numbers.put(org.getLong("id"), org.getString("number"));
        }
        for (String number : orgNumbers) {
            result.put(number, Boolean.FALSE);
        }
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(model, numbers.keySet(), scenarioId, yearId, periodId)
                .forEach((id, status) -> result.put(numbers.get(id), status.getFlow().isSubmit()));
        return result;
    }
}
