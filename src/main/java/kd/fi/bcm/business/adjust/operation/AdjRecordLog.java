package kd.fi.bcm.business.adjust.operation;

public class AdjRecordLog {
    /** The progress record (bcm_adjustprogressentity) the operation reports to. */
    private kd.bos.dataentity.entity.DynamicObject record;

    public void endLog() {
        // Closes the record: end time and a finished status (failed when nothing succeeded but
        // something failed, otherwise completed), then stores it.
        if (record == null) {
            return;
        }
        record.set("endtime", new java.util.Date());
        int success = record.getInt("successcount");
        int error = record.getInt("errorcount");
        kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum status = error > 0 && success == 0
                ? kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum.ERRORSTATUS
                : (error == 0 ? kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum.SUCCESSSTATUS
                        : kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum.COMPLETEDSTATUS);
        record.set("status", String.valueOf(status.getStatus()));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{record});
    }

    public void loadRecord(Object recordOrId) {
        // Takes the progress record (as created by AdjustOperationThreadHelper.createAdjustOperRecord) or its id.
        if (recordOrId instanceof kd.bos.dataentity.entity.DynamicObject) {
            record = (kd.bos.dataentity.entity.DynamicObject) recordOrId;
        } else if (recordOrId != null) {
            record = AdjustOperationThreadHelper.getAdjLogFromCache(Long.valueOf(recordOrId.toString()));
        }
    }

    /** Counts the items that succeeded. */
    public void addSuccess(int count) {
        if (record != null) {
            record.set("successcount", record.getInt("successcount") + count);
        }
    }

    /** Counts the items that failed and keeps their message in the failure log. */
    public void addFailed(int count, String message) {
        if (record == null) {
            return;
        }
        record.set("errorcount", record.getInt("errorcount") + count);
        String log = record.getString("failedlog");
        record.set("failedlog", log == null || log.isEmpty() ? message : log + "\n" + message);
    }

    /** Counts an operation's result: its successful bills and each error with its message. */
    public void addResult(kd.bos.entity.operate.result.OperationResult result) {
        if (result == null) {
            return;
        }
        addSuccess(result.getSuccessPkIds().size());
        for (kd.bos.entity.operate.result.OperateErrorInfo error : result.getAllErrorInfo()) {
            addFailed(1, error.getMessage());
        }
    }
}
