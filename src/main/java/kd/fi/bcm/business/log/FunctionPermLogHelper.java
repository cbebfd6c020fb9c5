/*
 * Builds rows of the entity bcm_functionpermlog for function-permission and role-permission
 * changes, and saves them in a batch. Both builders start from DataPermLogHelper.newLog with the
 * model, operation and application, then fill their own fields. The rows come back unsaved, so
 * callers collect them and pass the list to batchInsertFunctionPermLog, which saves them in one
 * call.
 */
package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FunctionPermLogHelper {

    public static DynamicObject newFunctionPermLog(long modelId, String usernumber, String username, String nodeEntityName, String permItemName, String authPermClassNumber, String operateName, String bizAppId) {
        // Arguments: model, user number, user name, form (entity), permission item, permission class number, operation, application.
        DynamicObject log = DataPermLogHelper.newLog(LOG, modelId, operateName, bizAppId);
        log.set("usernumber", usernumber);
        log.set("username", username);
        log.set("entityname", nodeEntityName);
        log.set("permitem", permItemName);
        log.set("permclassnumber", authPermClassNumber);
        return log;
    }

    /**
     * Both builders write to this one entity, so function rows and role rows share a table and
     * differ in which fields are set here.
     */
    private static final String LOG = "bcm_functionpermlog";


    /**
     * Sets none of the user, form or permission fields that newFunctionPermLog sets; the
     * usernumber and username parameters carry the role's number and name.
     */
    public static DynamicObject newRolePermLog(long modelId, String usernumber, String username, String operateName, String appId) {
        // Arguments: model, role number, role name, operation, application.
        DynamicObject log = DataPermLogHelper.newLog(LOG, modelId, operateName, appId);
        log.set("rolenumber", usernumber);
        log.set("rolename", username);
        return log;
    }

    /** Stores the function-permission log rows (bcm_functionpermlog); empty entries are skipped. */
    public static void batchInsertFunctionPermLog(List<DynamicObject> logs) {
        // A null list fails here with a NullPointerException, since its size is read first.
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (DynamicObject log : logs) {
            if (log != null) {
                rows.add(log);
            }
        }
        // No save call is made when the list is empty or holds only nulls.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
