package kd.fi.bcm.business.allinone.service;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.QFBuilder;

public class MergeProgressHelper {

    public static String dealCostTime(Date arg0, Date arg1, String arg2) {
        // TODO behaviour
        return null;
    }

    public static Pair<Integer,Integer> getFinishedCount(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static DynamicObject getMergeProgress(Long arg0) {
        // TODO behaviour
        return null;
    }

    public static boolean hasMergeExecute(long arg0) {
        // TODO behaviour
        return false;
    }

    public static DynamicObjectCollection queryProgress(String arg0, QFBuilder arg1) {
        // TODO behaviour
        return null;
    }

    public static void updateStatus(String arg0, List<Long> arg1) {
        // TODO behaviour
    }
}
