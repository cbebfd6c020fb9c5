package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.WatchLogger;

public class DataPermLogHelper {

    public static DynamicObject newDataPermControlLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newMemberPermLog(DynamicObject arg0, String arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newMemberPermLog(DynamicObject arg0, DynamicObject arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newMemberPermLog(Long arg0, String arg1, String arg2, String arg3, String arg4, Object arg5, String arg6, String arg7, String arg8, String arg9, String arg10, String arg11, String arg12) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newPermClassControlLog(long arg0, String arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newPermClassDistributeLog(Long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // TODO behaviour
        return null;
    }

    public static void saveDataPermissionLogs(long arg0, String arg1, DynamicObject arg2, DynamicObject arg3, DataPermLogMultiLangEnum arg4, WatchLogger arg5, String arg6) {
        // TODO behaviour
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
