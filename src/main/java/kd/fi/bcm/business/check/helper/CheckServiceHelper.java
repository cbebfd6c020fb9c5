package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {

    public static CheckResult check(CheckContext checkContext, DiffModeEnum dyn) {
        // Not done: running a reconciliation check needs the check engine, which is not in this repo.
        return null;
    }

    public static void sumCheckRecord(CheckParam checkParam) {
        // Not done: summing check records up the org tree needs the check engine, which is not in this repo.
    }
}
