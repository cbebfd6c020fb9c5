package kd.fi.bcm.business.log;

public class ErrorLogServiceHelper {

    public static void saveErrorLog(Long modelId, String type, String paramStr) {
        // One row of the model's log (bcm_error_log): the kind of job and its text, with user and time.
        kd.bos.dataentity.entity.DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_error_log");
        log.set("model", modelId);
        log.set("type", type);
        log.set("message", paramStr);
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            log.set("creator", ctx.getCurrUserId());
        }
        log.set("createtime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{log});
    }
}
