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

    public void loadRecord(Object arg0) {
        // Takes the progress record (as created by AdjustOperationThreadHelper.createAdjustOperRecord) or its id.
        if (arg0 instanceof kd.bos.dataentity.entity.DynamicObject) {
            record = (kd.bos.dataentity.entity.DynamicObject) arg0;
        } else if (arg0 != null) {
            record = AdjustOperationThreadHelper.getAdjLogFromCache(Long.valueOf(arg0.toString()));
        }
    }
}
