package kd.fi.bcm.business.log;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class FunctionPermLogHelper {

    public static void batchInsertFunctionPermLog(List<DynamicObject> arg0) {
        // TODO behaviour
    }

    public static void batchInsertFunctionPermLog(ArrayList<DynamicObject> arg0) {
        // TODO behaviour
    }

    public static DynamicObject newFunctionPermLog(long arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject newRolePermLog(long arg0, String arg1, String arg2, String arg3, String arg4) {
        // TODO behaviour
        return null;
    }
}
