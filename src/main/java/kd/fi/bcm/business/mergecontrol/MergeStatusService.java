package kd.fi.bcm.business.mergecontrol;

import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.allinone.model.MergeData;

public class MergeStatusService {

    public Map<Long,MergeData> batchGetMcData(long modelId, long scenarioId, long yearId, long periodId, Set<Long> memberIds) {
        // Organisation id -> its merge data (status) for model, scenario, year and period.
        Map<Long, MergeData> result = new java.util.HashMap<>(16);
        // the status row is the organisation's merge data: the merge list's flow records (bcm_flowtask) are kept under its id
        kd.fi.bcm.business.allinone.model.McStatus.batchGetMcStatus(modelId, memberIds, scenarioId, yearId, periodId)
                .forEach((org, status) -> result.put(org, MergeData.of(status, status.getRow())));
        return result;
    }

    public static kd.fi.bcm.business.mergecontrol.MergeStatusService getInstance() {
        return INSTANCE;
    }

    private static final MergeStatusService INSTANCE = new MergeStatusService();

    /**
     * When the check results take effect (setting CM044 turned on): the model's organisations whose flow is submitted
     * (flow status B) have their check status confirmed (D; codes: MergeControlService.batchCheckUpChk).
     */
    public void updateCheckStatus(long modelId) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("flowstatus", "=", "B"));
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,checkstatus", filter.toArray());
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("checkstatus", "D");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }
}
