package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;

/** Brings the parameter register (bcm_configsetting) of every model up to the preset parameters. */
public class ConfigUpgradeService {

    /**
     * Gives each model the preset parameters it lacks (the rows kept without a model) and drops the
     * cached values of the models touched; answers how many parameter rows were added.
     */
    public static int upgradeBefore() {
        int before = count();
        for (DynamicObject model : QueryServiceHelper.query("bcm_model", "id", null)) {
            long modelId = model.getLong("id");
            ConfigServiceHelper.upgradeConfig(modelId);
            for (DynamicObject row : QueryServiceHelper.query(ConfigServiceHelper.ENTITY, "number",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                ConfigServiceHelper.remove(modelId, row.getString("number"));
            }
        }
        return count() - before;
    }

    private static int count() {
        return QueryServiceHelper.query(ConfigServiceHelper.ENTITY, "id", null).size();
    }
}
