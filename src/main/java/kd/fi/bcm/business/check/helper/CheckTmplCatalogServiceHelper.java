package kd.fi.bcm.business.check.helper;

public class CheckTmplCatalogServiceHelper {

    public static void setDefaultRootNode(Long modelId, long rootId) {
        // Creates the model's root check-template catalog (parent 0, number "root") when it has none,
        // with a default catalog under it for each elimination type (its number and name), which the
        // template list keeps from being deleted; rootId is the id to give the root, a new id when not positive.
        kd.bos.orm.query.QFilter model = new kd.bos.orm.query.QFilter("model", "=", modelId == null ? 0L : modelId);
        if (kd.bos.servicehelper.QueryServiceHelper.exists("bcm_checktmplcatalog", new kd.bos.orm.query.QFilter[]{model})) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject root = newCatalog(modelId, "root", kd.bos.dataentity.resource.ResManager.loadKDString("对账模板", "CheckTmplCatalogServiceHelper_0", "fi-bcm-business"), 0L, 1);
        if (rootId > 0L) {
            root.set("id", rootId);
        }
        root.set("isleaf", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{root});
        java.util.List<kd.bos.dataentity.entity.DynamicObject> catalogs = new java.util.ArrayList<>();
        for (kd.fi.bcm.common.enums.ElimTypeEnum elimType : kd.fi.bcm.common.enums.ElimTypeEnum.values()) {
            catalogs.add(newCatalog(modelId, elimType.getNumber(), elimType.getName(), root.getLong("id"), 2));
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(catalogs.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    private static kd.bos.dataentity.entity.DynamicObject newCatalog(Long modelId, String number, String name, long parentId, int level) {
        kd.bos.dataentity.entity.DynamicObject catalog = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
        catalog.set("model", modelId);
        catalog.set("number", number);
        catalog.set("name", name);
        catalog.set("parent", parentId);
        catalog.set("longnumber", level == 1 ? number : "root!" + number);
        catalog.set("level", level);
        catalog.set("isleaf", true);
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            catalog.set("creator", ctx.getCurrUserId());
        }
        catalog.set("createtime", new java.util.Date());
        return catalog;
    }
}
