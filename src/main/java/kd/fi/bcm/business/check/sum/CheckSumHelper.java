package kd.fi.bcm.business.check.sum;

import java.util.Set;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckSumHelper {

    public static CheckResult doAudit(Set<Long> checkRecordIds, CheckParam checkParam, DiffModeEnum diffModeEnum) {
        // Not done: auditing summed check records needs the check engine, which is not in this repo.
        return null;
    }

    public static CheckResult unAudit(Set<Long> checkRecordIds, CheckParam checkParam) {
        // Not done: un-auditing summed check records needs the check engine, which is not in this repo.
        return null;
    }
}
