package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FunctionPermLogHelper {

    public static DynamicObject newFunctionPermLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // Arguments: model, user number, user name, form (entity), permission item, permission class number, operation, application.
        DynamicObject log = DataPermLogHelper.newLog(LOG, arg0, arg6, arg7);
        log.set("usernumber", arg1);
        log.set("username", arg2);
        log.set("entityname", arg3);
        log.set("permitem", arg4);
        log.set("permclassnumber", arg5);
        return log;
    }

    private static final String LOG = "bcm_functionpermlog";


    public static DynamicObject newRolePermLog(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // Arguments: model, role number, role name, operation, application.
        DynamicObject log = DataPermLogHelper.newLog(LOG, arg0, arg3, arg4);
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
