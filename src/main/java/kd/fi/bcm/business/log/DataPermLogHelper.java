package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.WatchLogger;

public class DataPermLogHelper {

    public static DynamicObject newDataPermControlLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        // Arguments: model, permission, permission class number, operation, user number, user name, application.
        DynamicObject log = newLog(LOG, arg0, arg3, arg6);
        log.set("permission", arg1);
        log.set("permclassnumber", arg2);
        log.set("usernumber", arg4);
        log.set("username", arg5);
        return log;
    }

    private static final String LOG = "bcm_datapermlog";

    /** A new log row of the entity: model, application, operation, the signed-in user, client, address and time. */
    static DynamicObject newLog(String entity, Object modelId, String operate, String appId) {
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


    public static DynamicObject newMemberPermLog(DynamicObject arg0, String arg1, String arg2) {
        // A log row for the member permission row arg0 (operation arg1, application arg2), without a prepared row.
        return newMemberPermLog(arg0, null, arg1, arg2);
    }

    public static DynamicObject newMemberPermLog(DynamicObject arg0, DynamicObject arg1, String arg2, String arg3) {
        // The prepared log row (arg1: dimension, member and user already set) completed from the member permission row arg0.
        DynamicObject log = arg1 == null ? newLog(LOG, null, arg2, arg3) : arg1;
        Object model = arg0 == null ? null : arg0.get("model");
        log.set("modelid", model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model);
        log.set("appnumber", arg3);
        log.set("operate", arg2);
        if (arg0 != null) {
            for (String field : new String[]{"permission", "range", "membertype", "usertype"}) {
                if (arg0.get(field) != null) {
                    log.set(field, arg0.get(field));
                }
            }
        }
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        if (ctx != null) {
            log.set("operator", ctx.getCurrUserId());
            log.set("client", ctx.getClient());
            log.set("ip", ctx.getLoginIP());
        }
        log.set("createtime", new java.util.Date());
        return log;
    }

    public static DynamicObject newMemberPermLog(Long arg0, String arg1, String arg2, String arg3, String arg4, Object arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12) {
        // Arguments: model, dimension number, member number, member name, new permission, old permission,
        // operation, range, user number, user name, client, address, application.
        DynamicObject log = newLog(LOG, arg0, arg6, arg12);
        log.set("dimensionnumber", arg1);
        log.set("membernumber", arg2);
        log.set("membername", arg3);
        log.set("permission", arg4);
        log.set("oldpermission", arg5 == null ? null : String.valueOf(arg5));
        log.set("range", arg7);
        log.set("usernumber", arg8);
        log.set("username", arg9);
        log.set("client", arg10);
        log.set("ip", arg11);
        return log;
    }

    public static DynamicObject newPermClassControlLog(long arg0, String arg1, String arg2, String arg3) {
        // Arguments: model, permission class number, operation, application.
        DynamicObject log = newLog(LOG, arg0, arg2, arg3);
        log.set("permclassnumber", arg1);
        return log;
    }

    public static DynamicObject newPermClassDistributeLog(Long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // Arguments: model, dimension number, member number, member name, permission class number,
        // distributed object, operation, application.
        DynamicObject log = newLog(LOG, arg0, arg6, arg7);
        log.set("dimensionnumber", arg1);
        log.set("membernumber", arg2);
        log.set("membername", arg3);
        log.set("permclassnumber", arg4);
        log.set("distributeobject", arg5);
        return log;
    }

    public static void saveDataPermissionLogs(long arg0, String arg1, DynamicObject arg2, DynamicObject arg3, DataPermLogMultiLangEnum arg4, WatchLogger arg5, String arg6) {
        // Logs that the object (number arg1) was given another permission class: old class arg2, saved object arg3
        // (its "permclass"). Nothing is logged when the class did not change; a failure is only reported to arg5.
        try {
            Object newClass = arg3 == null ? null : arg3.get("permclass");
            Object oldId = arg2 == null ? null : arg2.getPkValue();
            Object newId = newClass instanceof DynamicObject ? ((DynamicObject) newClass).getPkValue() : newClass;
            if (java.util.Objects.equals(String.valueOf(oldId), String.valueOf(newId))) {
                return;
            }
            DynamicObject log = newLog(LOG, arg0, arg4 == null ? null : arg4.getOperateName(), arg6);
            log.set("objectnumber", arg1);
            log.set("oldpermclassnumber", arg2 == null ? null : arg2.getString("number"));
            log.set("permclassnumber", newClass instanceof DynamicObject ? ((DynamicObject) newClass).getString("number") : null);
            java.util.List<DynamicObject> logs = new ArrayList<>(1);
            logs.add(log);
            batchInsertDataPermLog(logs);
        } catch (RuntimeException e) {
            if (arg5 != null) {
                arg5.warn("data permission log not saved", e);
            }
        }
    }

    /** Stores the data-permission log rows (bcm_datapermlog); empty entries are skipped. */
    public static void batchInsertDataPermLog(List<DynamicObject> logs) {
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
