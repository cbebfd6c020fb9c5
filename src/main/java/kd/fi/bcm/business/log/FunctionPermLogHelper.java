package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FunctionPermLogHelper {

    public static DynamicObject newFunctionPermLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newRolePermLog(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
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
