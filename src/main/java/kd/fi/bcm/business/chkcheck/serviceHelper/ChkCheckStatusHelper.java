package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;

public class ChkCheckStatusHelper {

    public static void dealChkStsAfterChangeReport(long arg0, long arg1, long arg2, long arg3, long arg4, DynamicObject[] arg5) {
        // TODO behaviour
    }

    public static Map<String,Pair<Integer,Integer>> getChkStatusMap(long arg0, Set<Long> arg1, long arg2, long arg3, long arg4, Map<Long,Long> arg5, long arg6) {
        // TODO behaviour
        return null;
    }

    public static Pair<Integer,Integer> getStatus(String arg0, String arg1, long arg2, String arg3, Map<String,Pair<Integer,Integer>> arg4, boolean arg5) {
        // TODO behaviour
        return null;
    }

    public static void resetCheckStatus(ICalContext arg0) {
        // TODO behaviour
    }
}
