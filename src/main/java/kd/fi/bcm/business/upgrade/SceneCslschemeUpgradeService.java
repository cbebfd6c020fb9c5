package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A scenario that names no consolidation scheme applies to every scheme of its model; the upgrade
 * writes those schemes into the scenario's scheme list (scenecslscheme), so that it is explicit.
 */
public class SceneCslschemeUpgradeService {

    /** Answers how many scenarios got their scheme list. */
    public static int upgrade() {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,model,scenecslscheme", null)) {
            DynamicObjectCollection schemes = scene.getDynamicObjectCollection("scenecslscheme");
            if (schemes == null || !schemes.isEmpty()) {
                continue;
            }
            long modelId = UpgradeIds.idOf(scene.get("model"));
            DynamicObject[] modelSchemes = BusinessDataServiceHelper.load("bcm_cslscheme", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", modelId)});
            for (DynamicObject scheme : modelSchemes) {
                schemes.addNew().set("fbasedataid", scheme);
            }
            if (modelSchemes.length > 0) {
                changed.add(scene);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
