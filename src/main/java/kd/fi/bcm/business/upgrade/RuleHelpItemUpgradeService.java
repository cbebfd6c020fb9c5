package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Brings the catalog of the rule help items (bcm_rulehelpercatalog) to the current form: the help tree
 * is read by level, so each catalog's level is set from its parent chain (a catalog without a parent
 * is on level 1).
 */
public class RuleHelpItemUpgradeService {

    private static final String CATALOG = "bcm_rulehelpercatalog";

    /** Answers how many catalogs got a new level. */
    public static int upgrade() {
        DynamicObject[] catalogs = BusinessDataServiceHelper.load(CATALOG, "id,parent,level", null);
        Map<Long, Long> parents = new HashMap<>(16);
        for (DynamicObject catalog : catalogs) {
            parents.put(catalog.getLong("id"), UpgradeIds.idOf(catalog.get("parent")));
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject catalog : catalogs) {
            int level = 1;
            Long parent = parents.get(catalog.getLong("id"));
            while (parent != null && parent != 0L && parents.containsKey(parent) && level <= parents.size()) {
                level++;
                parent = parents.get(parent);
            }
            if (catalog.getInt("level") != level) {
                catalog.set("level", level);
                changed.add(catalog);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
