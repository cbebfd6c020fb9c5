/*
 * Maps each scenario number of a model to the ids of the periods listed in its sceneperiod field,
 * loading the matching bcm_scenemembertree rows in one query.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;

public class ScenePeriodServiceHelper {

    public static Map<String,List<Long>> getScenePeriodByModel(long modelId, List<String> numbers) {
        // Scenario number -> ids of the periods it is set up for, for the model's scenarios with the given numbers (callers look it up by number).
        Map<String, List<Long>> result = new java.util.HashMap<>(8);
        // A null or empty number list returns the empty map without querying.
        if (numbers == null || numbers.isEmpty()) {
            return result;
        }
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId).and(new kd.bos.orm.query.QFilter("number", "in", numbers));
        for (kd.bos.dataentity.entity.DynamicObject scene : kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,sceneperiod", filter.toArray())) {
            List<Long> periods = new java.util.ArrayList<>();
            // A scene lacking the field or its collection still gets an entry, with an empty list;
            // period rows whose fbasedataid is null are skipped.
            if (scene.containsProperty("sceneperiod") && scene.getDynamicObjectCollection("sceneperiod") != null) {
                for (kd.bos.dataentity.entity.DynamicObject row : scene.getDynamicObjectCollection("sceneperiod")) {
                    kd.bos.dataentity.entity.DynamicObject period = row.getDynamicObject("fbasedataid");
                    if (period != null) {
                        periods.add(period.getLong("id"));
                    }
                }
            }
            // If two loaded rows share a number, only the later row's list is kept.
            result.put(scene.getString("number"), periods);
        }
        return result;
    }
}
