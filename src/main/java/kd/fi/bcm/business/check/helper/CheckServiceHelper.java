package kd.fi.bcm.business.check.helper;

import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckServiceHelper {

    public static CheckResult check(CheckContext checkContext, DiffModeEnum diffMode) {
        // The difference processing of the chosen check records (parameter option "checkRecordIds")
        // of one consolidation entity: each record whose template still exists and is enabled takes
        // the difference mode and is confirmed; the others are kept by entity number with the flag
        // -3 (no template) in the result's data.
        CheckParam param = checkContext.getCheckParam();
        Object ids = param.get("checkRecordIds");
        CheckResult result = new CheckResult();
        java.util.Map<String, java.util.Set<Long>> flags = new java.util.HashMap<>(4);
        java.util.Set<Long> confirmed = new java.util.HashSet<>(8);
        if (ids instanceof java.util.Collection) {
            for (kd.bos.dataentity.entity.DynamicObject record : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord",
                    "id,entity.number,checktmpl.id,checktmpl.isenable", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", ids)})) {
                if (record.getLong("checktmpl.id") == 0L || !record.getBoolean("checktmpl.isenable")) {
                    flags.computeIfAbsent(record.getString("entity.number"), k -> new java.util.HashSet<>(2)).add(-3L);
                } else {
                    confirmed.add(record.getLong("id"));
                }
            }
        }
        if (!confirmed.isEmpty()) {
            CheckResult audited = kd.fi.bcm.business.check.sum.CheckSumHelper.doAudit(confirmed, param, diffMode);
            if (!audited.getSuccess()) {
                result.setErrorCode("fail");
                result.setMessage(audited.getMessage());
                return result;
            }
        }
        result.setSuccess(true);
        result.setData(flags);
        return result;
    }

    public static void sumCheckRecord(CheckParam checkParam) {
        // Not done: summing check records up the org tree needs the check engine, which is not in this repo.
    }
}
