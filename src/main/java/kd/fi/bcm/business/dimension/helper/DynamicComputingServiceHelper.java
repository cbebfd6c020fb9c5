package kd.fi.bcm.business.dimension.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicComputingServiceHelper {

    public static void lockUpgradeModelForChangeCM006(long arg0) {
        // TODO behaviour
    }

    public static void repairModelByDim(String arg0, String arg1, boolean arg2) {
        // TODO behaviour
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, List<Long> arg3) {
        // TODO behaviour
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, ArrayList<Long> arg3) {
        // TODO behaviour
    }

    public static void repairModelByParents(String arg0, String arg1, boolean arg2, Set<Long> arg3) {
        // TODO behaviour
    }

    public static void repairModelByScope(String arg0, String arg1, boolean arg2, DynamicObjectCollection arg3) {
        // TODO behaviour
    }

    public static void syncModel(long arg0) {
        // TODO behaviour
    }

    public static void updateModel(long arg0, String arg1) {
        // TODO behaviour
    }
}
