package kd.fi.bcm.business.check.helper;

public class CheckTmplCatalogServiceHelper {

    public static void setDefaultRootNode(Long arg0, long arg1) {
        // Creates the model's root check-template catalog (parent 0, number "root") when it has none;
        // arg1 is the id to give it, a new id when not positive.
        kd.bos.orm.query.QFilter model = new kd.bos.orm.query.QFilter("model", "=", arg0 == null ? 0L : arg0);
        if (kd.bos.servicehelper.QueryServiceHelper.exists("bcm_checktmplcatalog", new kd.bos.orm.query.QFilter[]{model})) {
            return;
        }
        kd.bos.dataentity.entity.DynamicObject root = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
        if (arg1 > 0L) {
            root.set("id", arg1);
        }
        root.set("model", arg0);
        root.set("number", "root");
        root.set("name", kd.bos.dataentity.resource.ResManager.loadKDString("对账模板", "CheckTmplCatalogServiceHelper_0", "fi-bcm-business"));
        root.set("parent", 0L);
        root.set("longnumber", "root");
        root.set("level", 1);
        root.set("isleaf", true);
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            root.set("creator", ctx.getCurrUserId());
        }
        root.set("createtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{root});
    }
}
