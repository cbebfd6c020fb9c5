package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** What the data upgrades share: the id a reference holds, and a model's scenarios by number. */
final class UpgradeIds {

    private UpgradeIds() {
    }

    /** The id of a reference value (a referenced object or its id); 0 when it holds none. */
    static long idOf(Object reference) {
        if (reference instanceof DynamicObject) {
            return ((DynamicObject) reference).getLong("id");
        }
        if (reference == null || reference.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(reference.toString().trim());
    }

    /** Scenario number -> id, of the model's scenario members. */
    static Map<String, Long> scenariosByNumber(long modelId) {
        Map<String, Long> scenarios = new HashMap<>(16);
        for (DynamicObject scene : QueryServiceHelper.query("bcm_scenemembertree", "id,number",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            scenarios.put(scene.getString("number"), scene.getLong("id"));
        }
        return scenarios;
    }

    /**
     * Points the scenario of the model's rows of an entity at the model's own scenario of the same
     * number, where it names a scenario of another model (as rows brought in by a model import do);
     * answers how many rows were repointed.
     */
    static int repointScenarios(String entity, long modelId) {
        Map<String, Long> own = scenariosByNumber(modelId);
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, "id,model,scenario",
                new QFilter[]{new QFilter("model", "=", modelId)});
        java.util.List<DynamicObject> changed = new java.util.ArrayList<>(16);
        for (DynamicObject row : rows) {
            long scenarioId = idOf(row.get("scenario"));
            if (scenarioId == 0L || own.containsValue(scenarioId)) {
                continue;
            }
            DynamicObject scene = QueryServiceHelper.queryOne("bcm_scenemembertree", "number",
                    new QFilter[]{new QFilter("id", "=", scenarioId)});
            Long ownId = scene == null ? null : own.get(scene.getString("number"));
            if (ownId != null) {
                row.set("scenario", ownId);
                changed.add(row);
            }
        }
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
