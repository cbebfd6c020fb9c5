package kd.fi.bcm.business.taskmanage.enums;

import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * The permission item that allows running an activity of each kind from a task (checked on
 * bcm_taskactperm): p1 is the permission item id, p2 its name.
 */
public class TaskActitvityPerm {

    /** Id of the platform's "view" permission item, which opening an activity's form needs. */
    public static final String VIEW_PERM_ITEM = "47150e89000000ac";

    public static final Map<TaskActivityTypeEnum, Pair<String, String>> PermItemMap =
            new EnumMap<>(TaskActivityTypeEnum.class);

    static {
        for (TaskActivityTypeEnum type : TaskActivityTypeEnum.values()) {
            PermItemMap.put(type, Pair.onePair(VIEW_PERM_ITEM, type.getName()));
        }
    }

    private TaskActitvityPerm() {
    }
}
