package kd.fi.bcm.business.convert.util;

public class ConvertStatusHelper {

    /**
     * The organisation's data of the process changed after it was converted: its conversion status
     * (pccalculatestatus of bcm_mergecontrolstatus, codes as the calculation's) goes from converted (B) to convert again (C).
     */
    public static void resetConvertStatus(long modelId, long currentOrgId, long scenarioId, long yearId, long periodId, String processNumber) {
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,pccalculatestatus", new kd.fi.bcm.common.util.QFBuilder("model", "=", modelId).add("entity", "=", currentOrgId)
                        .add("scenario", "=", scenarioId).add("year", "=", yearId).add("period", "=", periodId)
                        .add("pccalculatestatus", "=", "B").toArray());
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("pccalculatestatus", "C");
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
    }
}
