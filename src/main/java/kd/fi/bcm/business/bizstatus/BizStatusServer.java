package kd.fi.bcm.business.bizstatus;

import java.util.Map;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class BizStatusServer {

    public static String getLockMsg(BizStatusContext arg0, int arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<String,StatusResult> queryExtStatus(BizStatusContext arg0) {
        // TODO behaviour
        return null;
    }

    public static Map<String,StatusResult> queryStatus(BizStatusContext arg0) {
        // TODO behaviour
        return null;
    }
}
