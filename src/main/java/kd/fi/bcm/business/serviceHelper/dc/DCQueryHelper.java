package kd.fi.bcm.business.serviceHelper.dc;

import java.util.List;
import java.util.Map;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class DCQueryHelper {
    public static final List<String> dcdims = java.util.Collections.emptyList();

    public static boolean isECPInRC(SpreadManager arg0) {
        // TODO behaviour
        return false;
    }

    public static Map<String,Object> queryData(SelectCommandInfo arg0, String arg1, long arg2, Object arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Object> queryData(SelectCommandInfo arg0, String arg1, String arg2, Object arg3, boolean arg4) {
        // TODO behaviour
        return null;
    }
}
