package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.common.enums.EntrySourceEnum;

public class CheckRecordHelper {

    public static DynamicObjectCollection buildElimDataDynamicObject(DynamicObject arg0, DynamicObject arg1, EntrySourceEnum arg2, ICheckContext arg3) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject buildElimDynamicObject(ICheckContext arg0, DynamicObject arg1) {
        // TODO behaviour
        return null;
    }

    public static boolean isDc(long arg0, long arg1) {
        // TODO behaviour
        return false;
    }

    public static void resetAdjustBalance(Object arg0, ArrayList<DynamicObject> arg1, DynamicObjectCollection arg2) {
        // TODO behaviour
    }

    public static void saveAdjustMapping(DynamicObjectCollection arg0) {
        // TODO behaviour
    }

    public static DynamicObject toCheckDynamicObject(DynamicObject arg0, DynamicObjectCollection arg1) {
        // TODO behaviour
        return null;
    }
}
