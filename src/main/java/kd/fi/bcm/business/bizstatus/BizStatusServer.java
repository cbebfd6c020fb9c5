package kd.fi.bcm.business.bizstatus;

import java.util.Map;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class BizStatusServer {

    public static String getLockMsg(BizStatusContext statusContext, int statusCode) {
        // Not done: the texts of the lock statuses come from the business-status engine, which is not in this repo.
        return null;
    }

    public static Map<String,StatusResult> queryExtStatus(BizStatusContext statusContext) {
        // Not done: extension-area statuses come from the business-status engine, which is not in this repo;
        // no status is known, so the result is empty (callers test isEmpty()).
        return new java.util.LinkedHashMap<>(0);
    }

    public static Map<String,StatusResult> queryStatus(BizStatusContext statusContext) {
        // Not done: cell statuses (lock, permission, check) come from the business-status engine, which is not in
        // this repo; no status is known, so the result is empty (callers test isEmpty()).
        return new java.util.LinkedHashMap<>(0);
    }
}
