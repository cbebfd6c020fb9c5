package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FunctionPermLogHelper {

    public static DynamicObject newFunctionPermLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // Arguments: model, user number, user name, form (entity), permission item, permission class number, operation, application.
        DynamicObject log = newLog(LOG, arg0, arg6, arg7);
        log.set("usernumber", arg1);
        log.set("username", arg2);
        log.set("entityname", arg3);
        log.set("permitem", arg4);
        log.set("permclassnumber", arg5);
        return log;
    }

    private static final String LOG = "bcm_functionpermlog";

    /** A new log row of the entity: model, application, operation, the signed-in user, client, address and time. */
    private static DynamicObject newLog(String entity, Object modelId, String operate, String appId) {
        DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("modelid", modelId);
        log.set("appnumber", appId);
        log.set("operate", operate);
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            log.set("operator", ctx.getCurrUserId());
            log.set("client", ctx.getClient());
            log.set("ip", ctx.getLoginIP());
        }
        java.util.Date now = new java.util.Date();
        log.set("createtime", now);
        log.set("modifytime", now);
        return log;
    }


    public static DynamicObject newRolePermLog(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // Arguments: model, role number, role name, operation, application.
        DynamicObject log = newLog(LOG, arg0, arg3, arg4);
        log.set("rolenumber", arg1);
        log.set("rolename", arg2);
        return log;
    }

    /** Stores the function-permission log rows (bcm_functionpermlog); empty entries are skipped. */
    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (DynamicObject log : logs) {
            if (log != null) {
                rows.add(log);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
