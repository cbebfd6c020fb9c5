package kd.fi.bcm.business.adjust.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustQueryServiceHelper {

    public static DataSet queryAdjustEntryDataSet(Set<String> arg0, QFBuilder arg1, String arg2, int arg3) {
        // TODO behaviour
        return null;
    }

    public static Object queryAdjustIds(long arg0, Long arg1, Long arg2, Long arg3, HashSet arg4, List<QFilter> arg5) {
        // TODO behaviour
        return null;
    }

    public static Object queryAdjustIds(long arg0, long arg1, long arg2, long arg3, Set<Long> arg4, List<QFilter> arg5, String arg6, boolean arg7) {
        // TODO behaviour
        return null;
    }

    public static Object queryAdjustIds(long arg0, long arg1, long arg2, long arg3, HashSet arg4, List<QFilter> arg5, String arg6, boolean arg7) {
        // TODO behaviour
        return null;
    }
}
