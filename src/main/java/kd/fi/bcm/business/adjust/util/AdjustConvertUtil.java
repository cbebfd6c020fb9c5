package kd.fi.bcm.business.adjust.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;

public class AdjustConvertUtil {

    public static OperationResult calRateDiff(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static OperationResult calRateDiff(long arg0, long arg1, long arg2, long arg3, HashSet<Long> arg4) {
        // TODO behaviour
        return null;
    }

    public static String createNewGroupNum(int arg0, int arg1) {
        // Group number "G" + the number padded with zeros to the given width ("G007" for 7, width 3).
        StringBuilder digits = new StringBuilder(String.valueOf(arg0));
        while (digits.length() < arg1) {
            digits.insert(0, '0');
        }
        return "G" + digits;
    }

    public static List<RateCvtSetScheme> queryRateCvtSetSchemes(long arg0, int arg1) {
        // TODO behaviour
        return null;
    }

    public static void resetSeq(List<DynamicObject> arg0, Boolean arg1, AdjustDataSortRuleEnum arg2) {
        // TODO behaviour
    }
}
