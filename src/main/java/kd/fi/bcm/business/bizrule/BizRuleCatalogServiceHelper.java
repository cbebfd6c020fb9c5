package kd.fi.bcm.business.bizrule;

import kd.bos.dataentity.entity.DynamicObject;

public class BizRuleCatalogServiceHelper {

    public static DynamicObject getNewBizRuleSCatalog(String number, String name, long modelId, long sceneId) {
        // A new (unsaved) business-rule scenario catalog for a scenario member: number and name of the
        // scenario, its model and member id ("scene" is set to the saved member by the caller).
        DynamicObject catalog = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescatalog");
        catalog.set("number", number);
        catalog.set("name", name);
        catalog.set("model", modelId);
        catalog.set("scene", sceneId);
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            catalog.set("creator", ctx.getCurrUserId());
        }
        catalog.set("createtime", new java.util.Date());
        return catalog;
    }

    /**
     * The preset rule catalogs of a new model (bcm_bizrulecatalog, one for each BizRuleCatalogEnum), under which the
     * rule list files a new rule (IRpt, or Normal for the report application).
     */
    public static void initPresetCatalogs(long modelId) {
        java.util.List<DynamicObject> catalogs = new java.util.ArrayList<>();
        for (kd.fi.bcm.common.enums.BizRuleCatalogEnum preset : kd.fi.bcm.common.enums.BizRuleCatalogEnum.values()) {
            DynamicObject catalog = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_bizrulecatalog");
            catalog.set("model", modelId);
            catalog.set("number", preset.getNumber());
            catalog.set("name", preset.getName());
            catalogs.add(catalog);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(catalogs.toArray(new DynamicObject[0]));
    }
}
