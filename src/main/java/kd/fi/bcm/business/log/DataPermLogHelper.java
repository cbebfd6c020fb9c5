package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.WatchLogger;

public class DataPermLogHelper {

    public static DynamicObject newDataPermControlLog(long modelId, String perm, String authclassNumber, String operateName, String usersNumber, String usersName, String bizAppId) {
        // Arguments: model, permission, permission class number, operation, user number, user name, application.
        DynamicObject log = newLog(LOG, modelId, operateName, bizAppId);
        log.set("permission", perm);
        log.set("permclassnumber", authclassNumber);
        log.set("usernumber", usersNumber);
        log.set("username", usersName);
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


    public static DynamicObject newMemberPermLog(DynamicObject memberPerm, String operateName, String bizAppId) {
        // A log row for the member permission row memberPerm (operation operateName, application bizAppId), without a prepared row.
        return newMemberPermLog(memberPerm, null, operateName, bizAppId);
    }

    public static DynamicObject newMemberPermLog(DynamicObject memberPerm, DynamicObject appenddy, String operateName, String bizAppId) {
        // The prepared log row (appenddy: dimension, member and user already set) completed from the member permission row memberPerm.
        DynamicObject log = appenddy == null ? newLog(LOG, null, operateName, bizAppId) : appenddy;
        Object model = memberPerm == null ? null : memberPerm.get("model");
        log.set("modelid", model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model);
        log.set("appnumber", bizAppId);
        log.set("operate", operateName);
        if (memberPerm != null) {
            for (String field : new String[]{"permission", "range", "membertype", "usertype"}) {
                if (memberPerm.get(field) != null) {
                    log.set(field, memberPerm.get(field));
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

    public static DynamicObject newMemberPermLog(Long memberPerm, String dimNum, String memNum, String membername, String permission, Object oldpermission, String operateName, String range, String userNum, String username, String client, String loginIP, String appId) {
        // Arguments: model, dimension number, member number, member name, new permission, old permission,
        // operation, range, user number, user name, client, address, application.
        DynamicObject log = newLog(LOG, memberPerm, operateName, appId);
        log.set("dimensionnumber", dimNum);
        log.set("membernumber", memNum);
        log.set("membername", membername);
        log.set("permission", permission);
        log.set("oldpermission", oldpermission == null ? null : String.valueOf(oldpermission));
        log.set("range", range);
        log.set("usernumber", userNum);
        log.set("username", username);
        log.set("client", client);
        log.set("ip", loginIP);
        return log;
    }

    public static DynamicObject newPermClassControlLog(long modelId, String number, String operateName, String appId) {
        // Arguments: model, permission class number, operation, application.
        DynamicObject log = newLog(LOG, modelId, operateName, appId);
        log.set("permclassnumber", number);
        return log;
    }

    public static DynamicObject newPermClassDistributeLog(Long modelid, String dimensionNumber, String number, String name, String permClassNumber, String distributeObject, String operation, String appId) {
        // Arguments: model, dimension number, member number, member name, permission class number,
        // distributed object, operation, application.
        DynamicObject log = newLog(LOG, modelid, operation, appId);
        log.set("dimensionnumber", dimensionNumber);
        log.set("membernumber", number);
        log.set("membername", name);
        log.set("permclassnumber", permClassNumber);
        log.set("distributeobject", distributeObject);
        return log;
    }

    public static void saveDataPermissionLogs(long modelId, String number, DynamicObject permClass, DynamicObject dynamicObject, DataPermLogMultiLangEnum permLogMultiLangEnum, WatchLogger watchLogger, String bizAppId) {
        // Logs that the object (number number) was given another permission class: the class saved permClass, the object's
        // permission class row read before the save dynamicObject (bcm_permclass_entity: "permclass" or "permclass.id", and
        // "permclass.number"; none for a new object). Nothing is logged when the class did not change; a failure is only
        // reported to watchLogger.
        try {
            String oldIdField = dynamicObject != null && dynamicObject.getDataEntityType().getProperties().containsKey("permclass.id") ? "permclass.id" : "permclass";
            Object oldClass = dynamicObject == null ? null : dynamicObject.get(oldIdField);
            Object oldId = oldClass instanceof DynamicObject ? ((DynamicObject) oldClass).getPkValue() : oldClass;
            Object newId = permClass == null ? null : permClass.getPkValue();
            if (java.util.Objects.equals(String.valueOf(oldId), String.valueOf(newId))) {
                return;
            }
            DynamicObject log = newLog(LOG, modelId, permLogMultiLangEnum == null ? null : permLogMultiLangEnum.getOperateName(), bizAppId);
            log.set("objectnumber", number);
            log.set("oldpermclassnumber", dynamicObject == null ? null : dynamicObject.getString("permclass.number"));
            log.set("permclassnumber", permClass == null ? null : permClass.getString("number"));
            java.util.List<DynamicObject> logs = new ArrayList<>(1);
            logs.add(log);
            batchInsertDataPermLog(logs);
        } catch (RuntimeException e) {
            if (watchLogger != null) {
                watchLogger.warn("data permission log not saved", e);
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
