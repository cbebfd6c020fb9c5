package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Save of bcm_scenemembertree: the versioned scenarios that reference the saved scenario (scenequote) take its periods
 * (sceneperiod), as picking the reference gives them (SceneMemberEdit), and the page is told so through the thread cache
 * ("sync_msg" = "success", read by SceneMemberEdit.afterDoOperation).
 */
public class SceneMemberSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject scene : e.getDataEntities()) {
            DynamicObject[] versionScenes = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,sceneperiod",
                    new QFilter("scenequote", "=", scene.getPkValue()).toArray());
            if (versionScenes.length == 0) {
                continue;
            }
            for (DynamicObject versionScene : versionScenes) {
                DynamicObjectCollection periods = versionScene.getDynamicObjectCollection("sceneperiod");
                periods.clear();
                for (DynamicObject period : scene.getDynamicObjectCollection("sceneperiod")) {
                    periods.addNew().set("fbasedataid", period.get("fbasedataid"));
                }
            }
            SaveServiceHelper.save(versionScenes);
            ThreadCache.put("sync_msg", "success");
        }
    }
}
