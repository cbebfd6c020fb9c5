package kd.fi.bcm.business.check.sum;

import java.util.Set;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.common.enums.DiffModeEnum;

public class CheckSumHelper {

    /** A check record waiting for its difference to be confirmed. */
    static final int UNCONFIRMED = 1;
    /** A check record whose difference is confirmed (taken by a difference mode). */
    static final int CONFIRMED = 2;

    public static CheckResult doAudit(Set<Long> checkRecordIds, CheckParam checkParam, DiffModeEnum diffModeEnum) {
        // Confirms the chosen summary records (bcm_checkrecordsum) still waiting and the check
        // records summed into them, taking their difference by the mode (larger, smaller, debit,
        // credit, zero, ...); the others are counted as skipped.
        return changeSummed(checkRecordIds, UNCONFIRMED, CONFIRMED, diffModeEnum);
    }

    public static CheckResult unAudit(Set<Long> checkRecordIds, CheckParam checkParam) {
        // Takes back the confirmation of the chosen confirmed summary records and their check records.
        return changeSummed(checkRecordIds, CONFIRMED, UNCONFIRMED, null);
    }

    /** Confirms the waiting check records (bcm_checkrecord) by the difference mode; the counts as the result's data. */
    public static CheckResult confirm(Set<Long> checkRecordIds, DiffModeEnum diffModeEnum) {
        return change("bcm_checkrecord", checkRecordIds, UNCONFIRMED, CONFIRMED, diffModeEnum);
    }

    private static CheckResult changeSummed(Set<Long> sumRecordIds, int from, int to, DiffModeEnum diffModeEnum) {
        Set<Long> recordIds = new java.util.HashSet<>(16);
        for (kd.bos.dataentity.entity.DynamicObject link : kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord_link", "checkrecord",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("checkrecordsum", "in", sumRecordIds)})) {
            recordIds.add(link.getLong("checkrecord"));
        }
        if (kd.bos.servicehelper.QueryServiceHelper.query("bcm_checkrecord", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", recordIds)}).size() < recordIds.size()) {
            CheckResult missing = new CheckResult();
            missing.setMessage(kd.bos.dataentity.resource.ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckSumHelper_0", "fi-bcm-business"));
            return missing;
        }
        CheckResult result = change("bcm_checkrecordsum", sumRecordIds, from, to, diffModeEnum);
        if (result.getSuccess()) {
            change("bcm_checkrecord", recordIds, from, to, diffModeEnum);
        }
        return result;
    }

    /** Moves the records of one status to the other (with the difference mode when given); the counts as the result's data. */
    private static CheckResult change(String entity, Set<Long> checkRecordIds, int from, int to, DiffModeEnum diffModeEnum) {
        CheckResult result = new CheckResult();
        kd.bos.dataentity.entity.DynamicObject[] records = kd.bos.servicehelper.BusinessDataServiceHelper.load(entity,
                "id,status,diffmode,modifier,modifytime", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", checkRecordIds)});
        if (records.length < checkRecordIds.size()) {
            result.setMessage(kd.bos.dataentity.resource.ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckSumHelper_0", "fi-bcm-business"));
            return result;
        }
        java.util.List<kd.bos.dataentity.entity.DynamicObject> changed = new java.util.ArrayList<>(records.length);
        for (kd.bos.dataentity.entity.DynamicObject record : records) {
            if (record.getInt("status") != from) {
                continue;
            }
            record.set("status", to);
            if (diffModeEnum != null) {
                record.set("diffmode", String.valueOf(diffModeEnum.getValue()));
            }
            record.set("modifier", kd.bos.context.RequestContext.get().getCurrUserId());
            record.set("modifytime", new java.util.Date());
            changed.add(record);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        result.setSuccess(true);
        result.setData(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%1$s条成功，%2$s条已跳过。", "CheckSumHelper_1",
                "fi-bcm-business"), changed.size(), records.length - changed.size()));
        return result;
    }
}
